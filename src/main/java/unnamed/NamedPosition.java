package unnamed;

/**
 * A drawer menu entry with the text shown for it.
 */
public class NamedPosition extends PositionHolder {
    public String label;
}
