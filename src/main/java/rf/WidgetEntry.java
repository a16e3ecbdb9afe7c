/*
 * One widget_entry row, built by AppDatabase from the columns by position, so the field order here
 * matches the table's column order. widgetId is the primary key, so a later insert with the same
 * id replaces the whole row.
 */
package rf;

public final class WidgetEntry {
	public final String widgetId;
	public final long providerId;
	public final long typeId;
	public final long x;
	public final long y;
	/**
	 * Boxed because the column may hold NULL; it is the only numeric field that can be null.
	 */
	public final Long width;
	public final String value;
	public final String format;
	public final long androidWidgetId;
	public final long orientation;
	public final long dpWidth;
	public final long dpHeight;
	public final String locationIdRow;
	/**
	 * The three Row fields are TEXT columns, while hasStateBorderRow below is an INTEGER column.
	 */
	public final String isHiddenRow;
	public final String hasClockRow;
	public final long hasStateBorderRow;
	public final long isHidden;

	public WidgetEntry(String widgetId, long providerId, long typeId, long x, long y, Long width, String value, String format, long androidWidgetId, long orientation, long dpWidth, long dpHeight, String locationIdRow, String isHiddenRow, String hasClockRow, long hasStateBorderRow, long isHidden) {
		this.widgetId = widgetId;
		this.providerId = providerId;
		this.typeId = typeId;
		this.x = x;
		this.y = y;
		this.width = width;
		this.value = value;
		this.format = format;
		this.androidWidgetId = androidWidgetId;
		this.orientation = orientation;
		this.dpWidth = dpWidth;
		this.dpHeight = dpHeight;
		this.locationIdRow = locationIdRow;
		this.isHiddenRow = isHiddenRow;
		this.hasClockRow = hasClockRow;
		this.hasStateBorderRow = hasStateBorderRow;
		this.isHidden = isHidden;
	}
}
