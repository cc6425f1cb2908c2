/** One text file per row of the language menu, in the order of Assets.languageRows. */
public final class TextFiles {
    /**
     * A language row indexes this array, so the rows and the paths must stay the same in number.
     */
    public static final String[] paths = {"/text/en.txt", "/text/es.txt", "/text/fr.txt", "/text/de.txt", "/text/it.txt", "/text/pt.txt"};
}
