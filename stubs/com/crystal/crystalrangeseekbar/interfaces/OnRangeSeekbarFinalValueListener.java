// Stand-in for the CrystalRangeSeekbar library's final-value listener, which the package registry
// does not serve: told the range when the user releases a thumb.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {
    void finalValue(Number minValue, Number maxValue);
}
