import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: it opens the packed archive's index when the host starts it. The game's
 * screens are not part of this project.
 */
public class MainClass extends MIDlet {

    public static MainClass instance;

    public MainClass() {
        instance = this;
    }

    protected void startApp() {
        if (!GameAssets.loaded) {
            GameAssets.loadHeader();
            GameAssets.loaded = true;
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameAssets.closeStream();
    }
}
