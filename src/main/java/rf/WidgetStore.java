/*
 * Declares database operations on stored widget rows: query all rows, delete by widget id, or
 * insert one row holding a widget's provider, type, position, size, format, orientation and
 * visibility fields, with Transacter transactions.
 */
package rf;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

public interface WidgetStore extends Transacter {
	Query<WidgetEntry> selectAll();

	void delete(String widgetId);

	void insert(String widgetId, long providerId, long typeId, long x, long y, Long width, String value, String format, long androidWidgetId, long orientation, long dpWidth, long dpHeight, String locationIdRow, String isHiddenRow, String hasClockRow, long hasStateBorderRow, long isHidden);
}
