/*
 * Plain holder of four integers SA to SD and an index, printed as name=value pairs.
 */
package com.midera.tqlpencomm.bean;

public class ElementCode {
    public int SA;
    public int SB;
    public int SC;
    public int SD;
    public int index;

    @Override
    public String toString() {
        return "SA=" + SA + ", SB=" + SB + ", SC=" + SC + ", SD=" + SD + ", index=" + index;
    }
}
