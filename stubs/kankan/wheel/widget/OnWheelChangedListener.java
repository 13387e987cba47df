/*
 * Stand-in for the wheel widget library, which no registry serves. Written for this app from its
 * callers: only the members they call. The listener hears each change of a WheelView's value.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
