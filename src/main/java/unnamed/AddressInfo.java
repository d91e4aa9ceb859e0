package unnamed;

/**
 * A global notice from getInfo.do, shown once as a dialog on the home screen.
 */
public class AddressInfo {
    /** notice_title */
    public String title;
    /** notice_contents */
    public String text;
    /** notice_no, as text: the key for "do not show again". */
    public String extra;
}
