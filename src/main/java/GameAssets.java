/*
 * Loads game resources from a packed archive and holds the game's fixed text tables. loadHeader
 * reads an index from head.bfc that lists, for each entry, an id (a CRC-16 of the resource name),
 * a flag byte, a byte offset, a data-file number and a size. seekEntry positions either the one
 * shared dataStream or an in-memory copy on an entry, and readFully, readUByte, readSignedByte,
 * readInt and skipBytes then consume that entry, so a seek must come before any read. Entries with
 * a non-negative flag are copied into cachedEntries on their first seek. Images are either loose
 * PNG files or packed pixel data plus a palette entry, which assemblePng rebuilds into PNG bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GameAssets {

    public static final int[] sectionOffsets = {0, 20, 50};

    /**
     * Each inner array groups the strings of one text, and the outer index picks which text is
     * used.
     */
    public static final String[][] reactionTexts = {
        {"Sådan!"}, {"Fint sagt!"}, {"Ædelt!"}, {"Fromt"},
        {"Haleluja!"}, {"Amen!"}, {"Salig fryd!"}, {"Smukt"}
    };
    public static final String[][] hintTexts = {
        {"Haleluja -", "Godhed er", "en genvej!"}
    };
    public static final String[] menuLabels = {"Spejl", "Mobil", "Noter", "Luk tasken"};
    public static final String[][] cheerTexts = {
        {"Yippiie!"}, {"Haha! Gi'", "den gas!"}, {"Fryd!"}, {"Ha! Du er", "li'som mig"},
        {"Hædr-hædr!", "Den var go'!"}, {"Ha! Dén sad!"}, {"Haha!", "Fryd!"},
        {"Hæhæ! Du", "er fresh!"}
    };
    public static final String[][] gossipTexts = {
        {"Hah Sladder er", "en smutvej!"}
    };
    public static final String[] menuItems = {
        "Play", "Proceed", "Start a new game", "Watch the intro", "More Misslead",
        "Tell a friend", "Sound off", "Sound on", "Exit", "Instructions", "Credits"
    };
    public static final String[] notEnoughAngelsText = {"Du er endnu ikke from", "nok til at have flere", "engle sparet op."};
    public static final String[] notEnoughDevilsText = {"Du er endnu ikke fresh", "nok til at have flere", "djævle sparet op."};
    public static final String[] angelStatusText = {"Du er from som en", "engel, men du kan", "ikke spare flere op."};
    public static final String[] devilStatusText = {"Du er fresh som en", "djævel, men du kan", "ikke spare flere op."};
    public static final String[] needAngelText = {"Hey, du har ikke været", "from nok til at kunne", "bruge en engel"};
    public static final String[] needDevilText = {"Du skal nok være lidt", "mere fresh, hvis du skal", "kunne bruge en djævel"};
    public static final String[] angelSpentText = {"From som et lam!", "Du kan nu spare", "en engel mere op."};
    public static final String[] devilSpentText = {"Du er fresh!", "Du kan nu spare", "en djævel mere op."};
    public static final String[] deleteGamePrompt = {"Do you want,", "to delete your", "present game and", "start a new one?"};
    public static final String[] shareMessage = {"Hi, I've just been playing", " the MISSLEAD teaser ", "- it's really cool!", " Check it out at", " www.teaser-site.example"};
    public static final String[] chargeNotice = {"Note! You'll only be", " charged your standard", " mobile operator's text rate.", " ", "Type your friend's number."};
    public static final String[] overLimitText = {"Du er gået over grænsen.", "Vent i x sekunder", "eller brug en engel og", "og en djævel"};
    public static final String[] waitText = {"Du er gået over grænsen.", "Vent i x sekunder"};
    public static String[][] aboutText = {
        {"The first season of", "MissLead includes", "four episodes.", "   ", "You can play the epi-", "sodes in any order."},
        {"The main", "characters are:", "   ", "Ria", "Cat", "Li Mei", "Dee"},
        {"Buy them at your ", "mobile phone company", "or check out", "   ", "www.teaser-site.example"}
    };
    public static String[][] notebookText = {
        {"Din notes bog indeholder", "en masse gode notater.", "Kig i den, hvis du ikke ved", "hvad du skal gøre."},
        {"Din mobil er dit kæreste", "eje. Med den kan du ", "ringe til alle dem du ", "kender."},
        {"Spejlet kan være en piges", "bedste ven - er det dit?", "Hvad ser du i spejlet?"},
        {"Luk tasken."}
    };
    public static String[][] helpText = {
        {"NAVIGATION", "Use the navigation", "button right below", "the screen or use: ", "left: 4, ", "right: 6, ", "up: 2, down: 8, ", "choose: 5.  "},
        {"CONVERSATIONS", "As the reporter Sally ", "you will interact with ", "the four main characters", "of Misslead.", "You can choose between", "numerous topics and ", "answers."}
    };
    /**
     * The single shared input stream. It is opened on head.bfc, on a numbered data file or on a
     * loose resource, and closeStream sets it to null.
     */
    public static DataInputStream dataStream = null;
    /**
     * Byte length of the entry last positioned by seekEntry or openResource. readEntryBytes and
     * loadBytes size their buffers from it. After loadHeader it holds the size of the last index
     * entry.
     */
    public static int entryLength;
    public static boolean loaded = false;
    /**
     * Offset in the open data file that dataStream has reached. seekEntry compares it with an
     * entry's offset to choose between skipping forward and reopening the file. Every stream read
     * and skip advances it by the amount requested.
     */
    public static int streamPos = -1;
    /**
     * Number of the data file dataStream has open, or -1 when none is open. When it is -1, the
     * next seekEntry reopens the file.
     */
    public static int currentFile = -1;
    /**
     * Index of the entry being read. In-memory reads take their bytes from
     * cachedEntries[currentIndex], and seekEntry sets it to -1 on a miss.
     */
    public static int currentIndex = -1;
    /**
     * When true, reads come from cachedEntries[currentIndex] starting at memPos, and dataStream is
     * not touched.
     */
    public static boolean inMemory;
    /**
     * One slot per index entry, null until cacheEntry fills it. Entries that share a file and an
     * offset point to the same array.
     */
    public static byte[][] cachedEntries;
    public static int memPos;
    /**
     * Parallel index arrays, all indexed by entry position and sized to entryCount by loadHeader.
     */
    public static short[] entryIds;
    public static byte[] entryFlags;
    public static int[] entryOffsets;
    public static byte[] entryFiles;
    public static int[] entrySizes;
    public static int entryCount;
    /**
     * 4129 is 0x1021, the CRC-16-CCITT generator polynomial, used MSB-first by buildCrcTable.
     */
    private static int crcPoly = 4129;
    private static int[] crcTable = new int[256];
    /**
     * Read once, on the first assemblePng call, from the archive entry with id -8473, and kept for
     * later calls. Its fixed bytes are copied into every rebuilt PNG.
     */
    private static byte[] headerTemplate;
    /**
     * Set by readFrameHeader and consumed by assemblePng, which then sets paletteData back to
     * null.
     */
    private static int paletteFlags;
    private static int colourCount;
    private static int paletteCrc;
    private static byte[] paletteData;

    static {
        // Tables built here but never read
        int[] levelSteps = {0, 2, 10};
        int[] scoreThresholds = {75, 61, 40, 25, 0};
        int[] gossipThresholds = {0, 25, 50, 75};
        int[] loyaltyThresholds = {0, 25, 50, 75};
        String[] episodeNames = {"Intro", "Breaker 1", "Breaker 2", "Breaker 3", "Breaker 4", "Breaker 5", "End Game", "Tilbage"};
        String[][][] personalityProfiles = {
            {{"Du har fabelagtige di-", "plomatiske evner, og ", "det ligger dig langt ", "mere på sinde at komme ", "til enighed og mægle ", "mellem parter end at ", "lufte og gennemtrumfe ", "dine egne meninger. Du "},
                {"vejer dine ord grundigt ", "inden du taler; det er", "vigtigt for dig, at ", "folk omkring dig har ", "det godt, også i sam-", "taler med dig. Nogle ", "vil gå så langt som ", "til at kalde dig selv-"},
                {"udslettende. Du er et ", "yderst empatisk menne-", "ske - omsorg og loya-", "litet er i højsædet ", "hos dig. Du vil gå ", "langt for dem, der ", "står dig nær, for ", "selvom du af princip "},
                {"ikke lyver, holder du ", "ikke fanen så højt, ", "hvis målet er at skåne ", "eller holde hånden o-", "ver personer, som du ", "sympatiserer med. Du ", "har et rummeligt hjer-", "te og en kraftig vilje "},
                {"til at stole på andre ", "mennesker - så meget, ", "at du kan opfattes som ", "godtroende og naiv. "}},
            {{"Du har gode, diplomati-", "ske evner, som til tider ", "kan komme til at kvæle ", "din evne til at give ", "din egen mening til ", "kende. Du taler som ", "oftest efter at have ", "overvejet dine ord, "},
                {"men der kan stadig af ", "og til ryge en finke ", "af panden. Du har god ", "fornemmelse for andre ", "mennesker og deres fø-", "lelser og udviser ger-", "ne omsorgsfuldhed og ", "loyalitet - du føler "},
                {"en vis forpligtigelse ", "til at passe på dem, ", "der står dig nær. ", "Du lyver helst ikke ", "for egen vindings skyld ", "men kan godt gå på kom-", "promis med dine prin-", "cipper for at skåne el-"},
                {"ler holde hånden over ", "dem, som du sympatise-", "rer med. Du har et rum-", "meligt hjerte og en ", "stor vilje til at stole ", "på andre - men i dit ", "stille sind er du re-", "flekterende og analy-"},
                {"serende i forhold til ", "andres adfærd."}},
            {{"Du har gode, diploma-", "tiske evner, men du ", "er samtidig ikke bleg ", "for at give din mening ", "til kende. Du har en ", "tendens til at tale, ", "før du tænker, hvilket ", "til tider kan såre men-"},
                {"nesker omkring dig. Sam-", "tidig har du dog godt ", "blik for andre mennesker ", "og deres følelser og ud-", "viser gerne omsorgsfuld-", "hed og loyalitet - når ", "det passer dig. Du er ", "ikke afholdende med at "},
                {"lyve fra tid til anden", "- enten for at opnå, ", "hvad du vil eller for ", "at skåne eller holde ", "hånden over personer, ", "som du sympatiserer ", "med. Du har viljen til at ", "stole på andre men rea-"},
                {"gerer på mistænkelig ", "adfærd."}},
            {{"Du er et stærkt menne-", "ske, der er i god kon-", "takt med dine egne me-", "ninger og behov. Diplo-", "mati er ikke dit første ", "valg, når du skal klare ", "en situation - du stoler ", "på din egen intuition og "},
                {"handler som oftest ud", " fra dén. Du taler ofte, ", "før du tænker; selvom du ", "har relativt god fornem-", "melse for andre mennesker ", "og deres følelser, er det ", "vigtigere for dig at være ", "tro mod dine egne impulser."},
                {"Omsorgsfuldhed og loyali-", "tet er ikke fremmede be-", "greber for dig, men de ", "står kun i anden eller ", "tredje række for dig. Du ", "benytter dig gerne af ", "dine manipulerende evner ", "for at opnå det, du vil "},
                {"- f.eks. i form af små-", "løgne - til tider lyver ", "du også for andres skyld. ", "Du stoler ikke så meget ", "på andre end dig selv, ", "men hvis folk omkring dig ", "beviser, at du kan stole ", "på dem, vinder de også "},
                {"din uforbeholdne tillid ", "og får i dig en trofast ", "ven."}},
            {{"Du fremstår som et ", "stærkt menneske med stål-", "sat vilje og faste menin-", "ger og principper -  det ", "dækker dog over en per-", "sonlig usikkerhed, der ", "gør det vigtigt for dig ", "at manifestere dig over-"},
                {"for din omverden. Du har ", "ringe diplomatiske evner ", "- du er dig selv nærmest; ", "du siger, hvad der falder ", "dig ind og tænker ikke så ", "meget over, om dine ord ", "og handlinger kan såre ", "andre. Du er meget impuls-"},
                {"styret og kan for andre ", "fremstå som selvfed, ego-", "istisk, ubehøvlet og brov-", "ten. Omsorgsfuldhed er ", "ikke et af dine fremtræ-", "dende personlighedstræk, ", "ikke fordi du ikke besidder ", "empati, men snarere på "},
                {"grund af en rationel pro-", "blemløsningsorienteret ", "tilgang til livet. Du ra-", "serer manipulerende gennem ", "livet og lyver gerne for ", "at opnå, hvad du vil. Du ", "stoler kun på dig selv, og ", "der skal arbejdes hårdt for "},
                {"at vinde din respekt og til-", "lid. Nogle ville kalde dig ", "paranoid."}}
        };
        String[][][] gossipProfiles = {
            {{"Du bryder dig ikke om ", "sladder og bagtaleri ", "og gør det selv yderst ", "sjældent - hverken for ", "sjov eller som bevidst ", "redskab. Du fordømmer ", "stiltiende og sammen-", "bidt al tale om nogen, "},
                {"der ikke er tilstede ", "selv til at forsvare ", "sig."}},
            {{"Du kan godt finde på at ", "bagtale folk, du ikke ", "kender, mest bare fordi, ", "det er sjovt - men deci-", "deret og overlagt slad-", "der om dem, du kender, ", "holder du dig for det ", "meste for god til. Du "},
                {"er heller ikke særlig ", "god til det, hvis du ", "forsøger, og får dig ", "da let viklet ind i ", "noget, du ikke kan ", "styre alligevel."}},
            {{"Du lægger mærke til folk ", "omkring dig, hvordan de ", "ser ud og opfører sig. ", "Du har for det meste en ", "mening om det, du ser ", "og hører, og hvis det kan", "bruges til at opnå det, "},
                {"du vil, er du ikke bleg ", "for at løbe med sladder. ", "Den sladder, der kommer ", "fra dig er til gengæld ", "dybtfølt alvorligt ment."}},
            {{"Sladder er dit mellem-", "navn. Du har alle an-", "tenner ude for, hvad ", "der rører sig og griber ", "enhver lejlighed til at", "sprede rygter og  give ", "din mening tilkende om ", "Gud og hver mand. Der "},
                {"er ingen, der undgår ", "din bedømmelse, men for ", "det meste er det ikke ", "så alvorligt ment fra ", "din side...du gør det ", "jo hele tiden."}}
        };
        String[][][] loyaltyProfiles = {
            {{"Enhver er sin egen ", "lykkes smed, kan vir-", "ke til at være dit ", "motto - du har ikke ", "modet til at sætte ", "dit eget rygte over ", "styr for at forsvare ", "andre. "}},
            {{"Du har øje for, hvis ", "nogen behandles uret-", "færdigt og kan godt ", "finde på at påpege ", "det - men grundlæg-", "gende er det din over-"},
                {"bevisning, at folk ", "selv må tage deres ", "kampe. Din loyalitet ", "begrænser sig til dem, ", "du føler dig virkelig ", "tæt på.  "}},
            {{"Du bryder dig ikke om,", "at nogen behandles u-", "retfærdigt og tager ", "gerne andre i forsvar. ", "Det er dog som oftest ", "i de tilfælde, hvor ", "du selv kan få noget ", "ud af det, at du selv "},
                {"risikerer afklapsninger ", "for at redde andre. "}},
            {{"Minoriteter og uretfær-", "dighed ligger dig meget ", "på sinde. Du har en ", "lang, strittende pege-", "finger, som du hellere ", "end gerne løfter, hver ", "gang, du har en mulighed ", "for det. Din hellighed "},
                {"kan opfattes anstrengen-", "de og irriterende. Man ", "kan stille spørgsmåls-", "tegn ved, hvorvidt dine ", "ihærdige tilstræbelser ", "er et dække for, at du ", "selv ikke kan leve op ", "til dine idealer. "}}
        };
        String[][][] playNextHints = {
            {{"Prøv også at spille: ", "Li Mei"}},
            {{"Prøv også at spille: ", "Li Mei / Cat"}},
            {{"Prøv også at spille: ", "Cat"}},
            {{"Prøv også at spille: ", "Cat / Dee"}},
            {{"Prøv også at spille: ", "Dee"}}
        };
    }

    /**
     * Swaps the last three characters of the name, normally the extension, for "pim" and "ppl".
     * For example, "gfx/hero.png" gives "gfx/hero.pim" and "gfx/hero.ppl". A name shorter than
     * three characters makes substring throw.
     */
    public static final Image loadSprite(String s) {
        System.out.println("Create image: " + s);
        String s1 = s.substring(0, s.length() - 3);
        Image image = loadImage(s1 + "pim", s1 + "ppl");
        System.out.println("image: " + image);
        return image;
    }

    /**
     * Linear scan that returns the first index whose id matches, so a duplicate id always resolves
     * to its earliest entry. Before loadHeader, entryCount is 0 and the result is -1.
     */
    public static final int findEntry(short s) {
        for (int i = 0; i < entryCount; i++) {
            if (entryIds[i] == s) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the whole cache with empty slots and switches reads back to the stream.
     */
    public static final void allocateCache(int i) {
        cachedEntries = new byte[i][];
        inMemory = false;
    }

    /**
     * Expects dataStream to sit at the start of entry i with entryLength already set, as seekEntry
     * arranges. Afterwards inMemory is true and memPos is 0, so the caller's following reads come
     * from the new copy while the stream has moved past the entry.
     */
    public static final void cacheEntry(int i) {
        try {
            currentIndex = i;
            inMemory = true;
            memPos = 0;
            cachedEntries[i] = new byte[entryLength];
            int k = entryLength;
            int l = 0;
            // read may return fewer bytes than asked, so the loop repeats until entryLength bytes
            // are stored.
            while (k > 0) {
                int i1 = dataStream.read(cachedEntries[i], l, k);
                k -= i1;
                l += i1;
            }
            // Other index entries pointing to the same file and offset get the same array, so they
            // never trigger a second read.
            for (int j1 = 0; j1 < entryCount; j1++) {
                if (j1 != i && entryOffsets[j1] == entryOffsets[i] && entryFiles[j1] == entryFiles[i]) {
                    cachedEntries[j1] = cachedEntries[i];
                }
            }
            streamPos += entryLength;
        } catch (Exception exception) {
        }
    }

    /**
     * Header layout: an unsigned 16-bit count, then 10 bytes per entry: 16-bit id, flag byte,
     * 24-bit offset, file number byte and 24-bit size, all big-endian. Size bytes 01 02 03 give
     * 66051.
     */
    public static final void loadHeader() {
        // Clears the open-file marker, so the first seekEntry closes the head.bfc stream and opens
        // the entry's data file.
        currentFile = -1;
        streamPos = 0;
        // crcOfName depends on this table, so it has to be built before any name lookup.
        buildCrcTable();
        try {
            dataStream = new DataInputStream(("/head.bfc").getClass().getResourceAsStream("/head.bfc"));
            entryCount = dataStream.readUnsignedShort();
            entryIds = new short[entryCount];
            entryFlags = new byte[entryCount];
            entryOffsets = new int[entryCount];
            entryFiles = new byte[entryCount];
            entrySizes = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryIds[i] = (short) dataStream.readUnsignedShort();
                entryFlags[i] = dataStream.readByte();
                // Three unsigned bytes combine big-endian. For example, 00 10 00 gives an offset
                // of 4096.
                entryOffsets[i] = dataStream.readUnsignedByte() << 16 | dataStream.readUnsignedByte() << 8 | dataStream.readUnsignedByte();
                entryFiles[i] = (byte) dataStream.readUnsignedByte();
                entrySizes[i] = entryLength = dataStream.readUnsignedByte() << 16 | dataStream.readUnsignedByte() << 8 | dataStream.readUnsignedByte();
            }

        } catch (Exception exception) {
        }
        // Runs even when reading failed, so the cache is sized by whatever entryCount then holds.
        allocateCache(entryCount);
    }

    /**
     * Standard MSB-first CRC table. Each byte is placed in the high half of k and shifted through
     * eight steps. For i = 1, only the eighth step sees bit 15 set, which gives crcTable[1] = 0 <<
     * 1 ^ 0x1021 = 4129.
     */
    public static final void buildCrcTable() {
        for (int i = 0; i < 256; i++) {
            int j = 0;
            int k = i << 8;
            for (int l = 0; l < 8; l++) {
                int i1;
                if (((j ^ k) & 0x8000) != 0) {
                    i1 = (j << 1) ^ crcPoly;
                } else {
                    i1 = j << 1;
                }
                k <<= 1;
                j = i1 & 0xffff;
            }
            crcTable[i] = j;
        }
    }

    /**
     * Starts from 0xFFFF and feeds each char as its high byte then its low byte, with no final
     * XOR. The result is cast to short, so any CRC above 0x7FFF becomes negative. This matches the
     * index ids, which loadHeader also casts to short.
     */
    public static final short crcOfName(String s) {
        int i = 65535;
        for (int j = 0; j < s.length(); j++) {
            char c = s.charAt(j);
            byte byte0 = (byte) (c >> 8);
            // The & 0xff drops the sign extension of byte0 before it indexes the table.
            int k = (crcTable[(byte0 ^ i >> 8) & 0xff] ^ (i << 8)) & 0xffff;
            byte0 = (byte) (c & 0xff);
            i = (crcTable[(byte0 ^ k >> 8) & 0xff] ^ (k << 8)) & 0xffff;
        }

        return (short) (i & 0xffff);
    }

    /**
     * Looks for the name in the archive first. If it is absent, it reads entryLength bytes from a
     * loose resource of the same name. It returns null when neither exists, or when the read
     * fails.
     */
    public static final byte[] loadBytes(String s) {
        byte[] abyte0;
        if ((abyte0 = readEntryBytes(crcOfName(s))) != null) {
            return abyte0;
        }
        if (!openResource(s)) {
            return null;
        }
        return readFully(new byte[entryLength], 0, entryLength);
    }

    /**
     * Returns a new array on each call, even when the entry is cached, because readFully copies
     * out of the cache.
     */
    public static final byte[] readEntryBytes(short s) {
        if (!seekEntry(s)) {
            return null;
        }
        byte[] abyte0 = new byte[entryLength];
        readFully(abyte0, 0, entryLength);
        return abyte0;
    }

    /**
     * When the name is found neither in the archive nor as a resource, the bytes are null and the
     * ByteArrayInputStream constructor throws NullPointerException.
     */
    public static final InputStream openStream(String s) {
        byte[] abyte0 = readBytesByName(s);
        return new ByteArrayInputStream(abyte0);
    }

    /**
     * Tries the cache or an archive read first, then loadBytes, which repeats the archive lookup
     * before trying a loose resource.
     */
    public static final byte[] readBytesByName(String s) {
        byte[] abyte0;
        if ((abyte0 = readBytesById(crcOfName(s))) == null) {
            return loadBytes(s);
        } else {
            return abyte0;
        }
    }

    /**
     * A cached entry is returned as the shared cache array itself, so writes into it change what
     * later readers get. An uncached entry goes through readEntryBytes.
     */
    public static final byte[] readBytesById(short s) {
        int i;
        if ((i = findEntry(s)) < 0) {
            return null;
        }
        if (cachedEntries[i] != null) {
            return cachedEntries[i];
        } else {
            return readEntryBytes(s);
        }
    }

    /**
     * Returns true with the stream positioned on the data, either on an archive entry or at the
     * start of a loose resource. A failed seekEntry has already set inMemory to false, so the
     * following reads go to the new loose stream.
     */
    public static final boolean openResource(String s) {
        if (seekEntry(crcOfName(s))) {
            return true;
        }
        try {
            InputStream inputstream;
            // The path is made absolute, so getResourceAsStream resolves it from the resource
            // root.
            if ((inputstream = s.getClass().getResourceAsStream("/" + s)) == null) {
                return false;
            }
            // The archive stream is closed, so currentFile is reset and the next seekEntry reopens
            // the data file; entryLength becomes the loose resource's length.
            closeStream();
            dataStream = new DataInputStream(inputstream);
            entryLength = inputstream.available();
            return true;
        } catch (Exception exception) {
        }
        return false;
    }

    /**
     * Points the readers at entry s and returns false when the id is not in the index. A cached
     * entry needs no stream work. Otherwise the stream is moved forward within the current data
     * file, or the entry's file is reopened.
     */
    public static final boolean seekEntry(short s) {
        int idx;
        // On a miss, currentIndex becomes -1 and entryLength is left unchanged.
        currentIndex = idx = findEntry(s);
        memPos = 0;
        inMemory = false;
        if (idx >= 0 && cachedEntries[idx] != null) {
            entryLength = entrySizes[idx];
            inMemory = true;
            return true;
        }
        if (idx != -1) {
            entryLength = entrySizes[idx];
            // A stream only moves forward. A different file, or a position already past the entry,
            // forces a reopen. For example, with streamPos at 100, an entry at offset 250 in the
            // same file skips 150 bytes, while one at offset 80 reopens the file and skips 80.
            if (currentFile != entryFiles[idx] || streamPos > entryOffsets[idx]) {
                try {
                    if (dataStream != null) {
                        closeStream();
                    }
                    // Data files are named by their number. File 2, for example, opens "/2.bfc".
                    dataStream = new DataInputStream(MainClass.instance.getClass().getResourceAsStream("/" + entryFiles[idx] + ".bfc"));
                    dataStream.skipBytes(entryOffsets[idx]);
                    currentFile = entryFiles[idx];
                    streamPos = entryOffsets[idx];
                } catch (Exception _ex) {
                    // If opening fails, the method returns false, but entryLength has already been
                    // set to this entry's size.
                    return false;
                }
            } else {
                skipBytes(entryOffsets[idx] - streamPos);
            }
            // Entries with a flag of 0..127 are cached on their first seek, while those with the
            // high bit set are always streamed. Once cached, the caller's reads are served from
            // memory.
            if (entryFlags[idx] >= 0 && cachedEntries[idx] == null) {
                cacheEntry(idx);
            }
            return true;
        }
        return false;
    }

    /**
     * In memory this only moves memPos. On the stream, skip may skip fewer bytes than requested,
     * so it loops, while streamPos is advanced by the full amount up front.
     */
    public static final void skipBytes(int i) {
        if (inMemory) {
            memPos += i;
            return;
        }
        streamPos += i;
        try {
            for (; i > 0; i = (int) (i - dataStream.skip(i))) {
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Fills the whole array from the current entry and returns its length, or -1 when the read
     * failed.
     */
    public static final int readAll(byte[] bytes) {
        if (readFully(bytes, 0, bytes.length) == null) {
            return -1;
        } else {
            return bytes.length;
        }
    }

    /**
     * Copies j bytes from the current entry into bytes starting at i. A copy out of range in
     * memory gives null and leaves memPos unchanged.
     */
    public static final byte[] readFully(byte[] bytes, int i, int j) {
        int k;
        try {
            if (inMemory) {
                System.arraycopy(cachedEntries[currentIndex], memPos, bytes, i, j);
                memPos += j;
                return bytes;
            }
        } catch (Exception _ex) {
            return null;
        }
        // streamPos counts the full request before the loop runs, which keeps it in step with a
        // stream that reads to completion.
        streamPos += j;
        try {
            for (; j > 0; i += k) {
                k = dataStream.read(bytes, i, j);
                j -= k;
            }
            return bytes;
        } catch (Exception _ex) {
            return null;
        }
    }

    /**
     * Returns 0..255 on success. Stream failure gives -1.
     */
    public static final int readUByte() {
        if (inMemory) {
            int i = cachedEntries[currentIndex][memPos] & 0xff;
            memPos++;
            return i;
        }
        streamPos++;
        try {
            return dataStream.readUnsignedByte();
        } catch (Exception _ex) {
        }
        return -1;
    }

    public static final byte readSignedByte() {
        if (inMemory) {
            byte byte0 = cachedEntries[currentIndex][memPos];
            memPos++;
            return byte0;
        }
        streamPos++;
        try {
            return dataStream.readByte();
        } catch (Exception _ex) {
        }
        return -1;
    }

    /**
     * Big-endian, the same order as DataInputStream.readInt. For example, bytes 00 00 01 02 give
     * 258.
     */
    public static final int readInt() {
        if (inMemory) {
            int i = (cachedEntries[currentIndex][memPos] & 0xff) << 24 | (cachedEntries[currentIndex][memPos + 1] & 0xff) << 16 | (cachedEntries[currentIndex][memPos + 2] & 0xff) << 8 | cachedEntries[currentIndex][memPos + 3] & 0xff;
            memPos += 4;
            return i;
        }
        streamPos += 4;
        try {
            return dataStream.readInt();
        } catch (Exception _ex) {
        }
        return -1;
    }

    /**
     * currentFile and currentIndex are reset only when close succeeds. dataStream is set to null
     * in every case.
     */
    public static final void closeStream() {
        try {
            dataStream.close();
            currentFile = currentIndex = -1;
        } catch (Exception _ex) {
        }
        dataStream = null;
    }

    /**
     * Rebuilds a PNG from packed data: the input's first 18 bytes supply header fields, and the
     * palette entry s supplies the colours. Returns null unless both low bits of the input's first
     * byte are set.
     */
    public static final byte[] assemblePng(byte[] abyte0, short s) {
        if (headerTemplate == null) {
            headerTemplate = readEntryBytes((short) -8473);
        }
        // Runs before the format check, so the palette entry is read, and possibly cached, even
        // for input that is then rejected.
        readFrameHeader(s);
        if ((abyte0[0] & 3) != 3) {
            return null;
        }
        // Everything after the 18-byte input header is image data. A 118-byte input gives 100
        // bytes.
        int dataLength = abyte0.length - 18;
        int dataChunkLength = 12 + dataLength + 4;
        int iendLength = 12;
        // Size is the 33-byte signature and IHDR, a palette chunk of 12 + 3*colourCount, an
        // optional 13-byte block, the data chunk (dataChunkLength = dataLength + 16) and a 12-byte
        // trailer. With 4 palette entries, flag bit 0 set and a 118-byte input: 33 + 24 + 13 + 116
        // + 12 = 198.
        byte[] result = new byte[33 + (12 + colourCount * 3) + 13 * (paletteFlags & 1) + dataChunkLength + iendLength];
        // In PNG layout, bytes 16..28 hold the IHDR data, 16..19 being the width and 20..23 the
        // height. So input bytes 2..3 and 4..5 replace the low halves of those fields, and input
        // bytes 6..9 fill the IHDR CRC at 29..32.
        System.arraycopy(headerTemplate, 0, result, 0, 29);
        System.arraycopy(abyte0, 2, result, 18, 2);
        System.arraycopy(abyte0, 4, result, 22, 2);
        System.arraycopy(abyte0, 6, result, 29, 4);
        // The palette chunk begins at 33 with its data length. With 4 colours this is 12, written
        // as 00 00 00 0C.
        System.arraycopy(intToBytes(colourCount * 3), 0, result, 33, 4);
        System.arraycopy(headerTemplate, 42, result, 37, 4);
        System.arraycopy(paletteData, 0, result, 41, paletteData.length);
        // Points just past the palette data. With 4 colours: 33 + 8 + 12 = 53.
        int idx = 33 + 8 + paletteData.length;
        // The paletteCrc read in readFrameHeader fills the 4 bytes after the palette and closes
        // that chunk.
        System.arraycopy(intToBytes(paletteCrc), 0, result, idx, 4);
        idx += 4;
        // Bit 0 of the palette flags adds template bytes 29..41 between the palette and the data
        // chunk.
        if ((paletteFlags & 1) == 1) {
            System.arraycopy(headerTemplate, 29, result, idx, 13);
            idx += 13;
        }
        // The length covers dataLength plus input bytes 14..17, which are written after the data.
        // Input bytes 10..13 follow as the chunk's last 4 bytes, and template bytes 52..63 end the
        // image, so the template must hold at least 64 bytes.
        System.arraycopy(intToBytes(dataLength + 4), 0, result, idx, 4);
        System.arraycopy(headerTemplate, 46, result, idx + 4, 4);
        System.arraycopy(abyte0, 18, result, idx + 8, dataLength);
        idx += 8 + dataLength;
        System.arraycopy(abyte0, 14, result, idx, 4);
        System.arraycopy(abyte0, 10, result, idx + 4, 4);
        System.arraycopy(headerTemplate, 52, result, idx + 8, 12);
        // Dropping the palette means each call depends on its own readFrameHeader. The gc call
        // asks the VM to reclaim memory now.
        paletteData = null;
        System.gc();
        return result;
    }

    /**
     * Big-endian split. For example, 258 gives 00 00 01 02.
     */
    public static final byte[] intToBytes(int i) {
        byte[] abyte0 = new byte[4];
        abyte0[0] = (byte) (i >> 24 & 0xff);
        abyte0[1] = (byte) (i >> 16 & 0xff);
        abyte0[2] = (byte) (i >> 8 & 0xff);
        abyte0[3] = (byte) (i & 0xff);
        return abyte0;
    }

    /**
     * Palette entry layout: a signed flag byte, then a count byte stored as count - 1, so 0..255
     * gives 1..256 colours and 3..768 palette bytes. The big-endian palette CRC follows, then 3
     * bytes per colour.
     */
    public static final void readFrameHeader(short s) {
        // Seeking a palette entry whose flag is 0..127 caches it, so later images that use the
        // same palette read it from memory.
        seekEntry(s);
        paletteFlags = readSignedByte();
        colourCount = 1 + readUByte();
        paletteCrc = readInt();
        paletteData = new byte[colourCount * 3];
        readFully(paletteData, 0, paletteData.length);
    }

    public static final Image loadImage(String pimName, String pplName) {
        // If the PIM entry is in the packed archive, decode it with its PPL palette.
        // Otherwise fall back to a loose .png file.
        if (findEntry(crcOfName(pimName)) < 0) {
            // The fallback keeps the path, so "/a/b.pim" loads "/a/b.png".
            String pngPath = pimName.substring(0, pimName.lastIndexOf('.')) + ".png";
            try {
                return Image.createImage(pngPath);
            } catch (Exception e) {
                return null;
            }
        }
        // Only the PIM id is checked here. The palette id is first looked up when assemblePng
        // seeks it.
        return decodeImage(crcOfName(pimName), crcOfName(pplName));
    }

    public static final Image decodeImage(short pimId, short pplId) {
        // The result may be the cache array itself. assemblePng only reads from its input, so the
        // cache is not altered.
        byte[] data = readBytesById(pimId);
        // Data goes straight to createImage only when its first two bytes match the PNG signature
        // start (0x89, 'P'); anything else is rebuilt with the palette.
        if (data[0] != -119 || data[1] != 80) {
            data = assemblePng(data, pplId);
        }
        // createImage decodes the bytes from offset 0 through their full length.
        return Image.createImage(data, 0, data.length);
    }

}
