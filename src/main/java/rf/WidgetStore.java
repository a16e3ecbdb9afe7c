package rf;

import i3.a_2;
import i3.e_2;

public interface WidgetStore extends e_2 {
	a_2<TextField> selectAll();

	void delete(String widgetId);

	/**
	 * Width is the only boxed parameter, so it alone can be null.
	 */
	void insert(String widgetId, long providerId, long typeId, long x, long y, Long width, String value, String format, long androidWidgetId, long orientation, long dpWidth, long dpHeight, String locationIdRow, String isHiddenRow, String hasClockRow, long hasStateBorderRow, long isHidden);
}
