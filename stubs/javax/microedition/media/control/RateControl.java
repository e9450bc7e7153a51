/*
 * Stand-in for the MMAPI (JSR-135) RateControl that MicroEmulator 2.0.4 lacks:
 * only the members GameCanvas calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control {

    int setRate(int millirate);

    int getMaxRate();

    int getMinRate();
}
