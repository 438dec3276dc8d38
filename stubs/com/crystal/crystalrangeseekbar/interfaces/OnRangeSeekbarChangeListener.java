// Stand-in for the CrystalRangeSeekbar library's change listener, which the package registry does
// not serve: told the range while a thumb moves and when values are applied.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
