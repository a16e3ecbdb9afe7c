/*
 * Simulates a damped angle that is pulled toward a target of offset minus angle times gain. Each
 * DelayTimer tick advances it with a position-based step, clamps it at maxAngle and -90, and
 * rotates the view in radians. The timer runs only while the stick is both active and dirty.
 * Setting offset, gain or damping marks it dirty, and a tick clears dirty once motion settles.
 * signal fires whenever the angle changes.
 */
package app.stick;

import app.time.DelayTimer;

import n5.DebugLog;

import events.EventSignal;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;

public class VerticalStick {
	private static float responseTime = 25;
	protected DisplayObject view;
	public float maxAngle = 90;
	private boolean active = false;
	private boolean dirty = false;
	private float gain = 1;
	private float damping = 0.8f;
	private float offset = 0;
	private float angle = 0;
	private float previousAngle = 0;
	private float timeStep;
	private DelayTimer ticker;
	public EventSignal signal;
	private boolean disposed = false;

	private EventListener tickListener = new EventListener<Event>() {
		@Override
		public void onEvent (Event event) {
            if(disposed) {
                DebugLog.error("VerticalStick.tick(), the object is already disposed");
                return;
            }
			tick();
			applyAngle();
		}
	};

	public VerticalStick() {
		this(null);
	}

	public VerticalStick(DisplayObject view) {
		this.view = view;
		signal = new EventSignal<>();

		// With responseTime 25, the time step is 0.04, so the period is 40 ms at a time scale of
		// 1.
		timeStep = 1/responseTime;
		long period = (long)(1000 * Math.max(0, timeStep) * DebugLog.timeScale);
		ticker = new DelayTimer(period);
		ticker.onTick.add(tickListener);
		active = true;
		updateState();
	}

	private float computeTarget () {
		return -angle*gain + offset;
	}

	private void setAngle (float value) {
		if (angle == value) {
			return;
		}
		angle = value;
		signal.dispatch(null);
	}

	private void applyAngle () {
		applyRotation(angle);
	}

	private void updateState () {
		// updateState starts or stops the timer only when the wanted state differs from the
		// timer's current one.
		boolean isRunning = active && dirty;
		if (ticker.isRunning() == isRunning) {
			return;
		}
		if (isRunning) {
			ticker.start();
		}
		else {
			ticker.stop();
		}
	}

	private void tick () {
		boolean isInResistance = false;

		// previousAngle is the angle of the previous tick, so delta is the last step's movement.
		float delta = angle - previousAngle;
		float target = computeTarget ();
		float acceleration = target * timeStep * timeStep;
		// The new angle is the current angle plus damping times the last step plus the
		// acceleration. For example, with angle 0, previous 0, offset 10 and gain 1, the target is
		// 10, the acceleration is 0.016 and the result is 0.016.
		float result = acceleration + damping*delta + angle;

		previousAngle = angle;
		if (result > maxAngle) {
			isInResistance = true;
			// The previous angle is reflected about the limit, so the next delta points back
			// inward. For example, with maxAngle 90 and angle 88, previousAngle becomes 92 and the
			// next delta is -2.
			previousAngle = maxAngle-angle + maxAngle;
			result = maxAngle;
		}
		else if (result < -90) {
			isInResistance = true;
			previousAngle = -90-angle + -90;
			result = -90;
		}

		setAngle(result);

		// The tick stops when both movement and acceleration are tiny, or when the angle is pinned
		// at a limit with little movement.
		if (Math.abs(delta) + Math.abs(acceleration) < 0.01f || (Math.abs(delta) < 0.01f && isInResistance)) {
			dirty = false;
			updateState();
		}
	}

	public void dispose () {
		ticker.onTick.removeListener(tickListener);
		ticker.stop();
        disposed = true;
	}

	protected void applyRotation (float value) {
		if (view == null) {
			return;
		}
		view.setRotation((float)(value * Math.PI / 180));
	}

	public DisplayObject getView() {
		return view;
	}

	public void reset () {
		setAngle(0);
		// previousAngle is matched to the angle so that no leftover velocity carries into the next
		// tick.
		previousAngle = angle;
		applyAngle();
	}

	public void setOffset (float value) {
		if (offset == value) {
			return;
		}
		offset = value;
		dirty = true;
		updateState();
	}

	public void setActive (boolean value) {
		if (active == value) {
			return;
		}
		active = value;
		updateState();
	}

	public void setDamping (float value) {
		damping = value;
		dirty = true;
		updateState();
	}

	public void setView (DisplayObject value) {
		view = value;
		applyAngle();
	}

	public void setGain (float value) {
		if (gain == value) {
			return;
		}
		gain = value;
		dirty = true;
		updateState();
	}

	public void setName (String name) {
	}
}
