/*
 * Stand-in for the MMAPI (JSR-135) MIDIControl that MicroEmulator 2.0.4 lacks:
 * only the member GameCanvas calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {

    void setChannelVolume(int channel, int volume);
}
