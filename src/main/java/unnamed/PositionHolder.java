package unnamed;

/**
 * An entry of the drawer menu. index is its view type in DrawerItemAdapter (1 is a labelled row).
 */
public class PositionHolder {
    public int index;
}
