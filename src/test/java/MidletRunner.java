import java.io.File;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the emulator starts MainClass once, and the test class
 * is loaded by the MIDlet's class loader, which resolves resources to the MIDlet's classpath as a
 * phone does.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

    private static MIDletClassLoader loader;

    public MidletRunner(Class<?> testClass) throws Exception {
        super(midletLoader().loadClass(testClass.getName()));
    }

    private static synchronized MIDletClassLoader midletLoader() {
        if (loader == null) {
            Headless.main(new String[] {"--appclasspath", "target/test-classes" + File.pathSeparator + "target/classes", "MainClass"});
            loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            loader.disableClassPreporcessing(Test.class);
            loader.disableClassPreporcessing(Assert.class);
            loader.disableClassPreporcessing(RunWith.class);
            loader.disableClassPreporcessing(MidletRunner.class);
        }
        return loader;
    }
}
