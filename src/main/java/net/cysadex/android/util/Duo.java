/*
 * Mutable generic pair whose equals compares both values and whose hashCode combines both hashes,
 * so equal pairs hash alike.
 */
package net.cysadex.android.util;

public class Duo<A, B> {

    protected A mA;
    protected B mB;

    public Duo(A a, B b) {
        mA = a;
        mB = b;
    }

    public A getA() {
        return mA;
    }

    public void setA(A a) {
        mA = a;
    }

    public B getB() {
        return mB;
    }

    public void setB(B b) {
        mB = b;
    }

    /**
     * Both objects' equals method should evaluate to true
     */
    @Override
    public boolean equals(Object o) {
        final boolean result;
        if (o instanceof Duo) {
            Duo<?, ?> d = (Duo<?, ?>) o;
            // Uses this pair's own values as receivers, so mA and mB must be non-null here;
            // hashCode tolerates nulls.
            result = mA.equals(d.getA()) && mB.equals(d.getB());
        } else {
            result = super.equals(o);
        }
        return result;
    }

    /**
     * Combine the hashCode of both objects, consistent with equals
     */
    @Override
    public int hashCode() {
        // Example: hashes 2 and 5 give 31*2+5 = 67; a null value counts as 0.
        return 31 * (mA == null ? 0 : mA.hashCode()) + (mB == null ? 0 : mB.hashCode());
    }
}
