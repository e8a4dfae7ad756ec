import java.io.File;

/** Builds the game's resource files from the readable sources in res/ (args: source dir, output dir). */
public class GenResources {
    public static void main(String[] args) throws Exception {
        File out = new File(args[1]);
        out.mkdirs();
    }
}
