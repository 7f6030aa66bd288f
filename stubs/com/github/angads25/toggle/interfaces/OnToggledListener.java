package com.github.angads25.toggle.interfaces;

import com.github.angads25.toggle.LabeledSwitch;

/** Stand-in for the toggle library's callback: told when the user flips a LabeledSwitch. */
public interface OnToggledListener {
    void onSwitched(LabeledSwitch labeledSwitch, boolean isOn);
}
