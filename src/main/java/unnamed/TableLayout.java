package unnamed;

/**
 * Column widths of the program's smaller tables.
 */
public final class TableLayout {

	/** id, domain name, origin, enabled, comment */
	public static final int[] DISTRIBUTION_TABLE_COLUMN_WIDTHS = { 110, 180, 180, 60, 120 };
}
