/*
 * Default receiver of SlideButton action codes; it does nothing unless handleSlide is overridden.
 */
package com.lanrotro.trichat;

public class SlideButtonListener {
    public void handleSlide(int action) {
        return;
    }
}
