// Stand-in for the android-wheel library (kankan.wheel), which no registry serves: told when the user starts and stops turning the wheel.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
