/*
 * Stand-in for the Siemens game API's MelodyComposer: builds a Melody for the phone's speaker,
 * which makes no sound here.
 */
package com.siemens.mp.game;

public class MelodyComposer {
    public MelodyComposer(int[] notes, int tempo) {
    }

    public Melody getMelody() {
        return new Melody();
    }
}
