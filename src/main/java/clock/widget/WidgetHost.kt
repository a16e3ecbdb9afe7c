package clock.widget

/**
 * The widget controller a BaseWidgetController makes views for.
 */
interface WidgetHost
