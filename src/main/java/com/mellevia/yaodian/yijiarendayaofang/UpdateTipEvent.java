/*
 * Event object carrying a single int progress value set at construction.
 */
package com.mellevia.yaodian.yijiarendayaofang;

public class UpdateTipEvent {

    public int progress;

    public UpdateTipEvent(int progress) {
        this.progress = progress;
    }
}
