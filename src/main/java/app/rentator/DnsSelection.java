/*
 * Holds three DNS server lists (effective, leaked, supplemented) with value-style equality. Two
 * selections are equal only when all three lists are equal, and hashCode combines the lists the
 * same way.
 */
package app.rentator;

import java.util.ArrayList;
import java.util.List;

public final class DnsSelection {
    public final List effective;
    public final ArrayList leaked;
    public final ArrayList supplemented;

    public DnsSelection(List effective, ArrayList leaked, ArrayList supplemented) {
        this.effective = effective;
        this.leaked = leaked;
        this.supplemented = supplemented;
    }

    public final List getEffective() {
        return this.effective;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DnsSelection)) return false;
        DnsSelection that = (DnsSelection) other;
        // List.equals compares elements in order, so the same servers in a different order are not
        // equal.
        if (!this.effective.equals(that.effective)) return false;
        if (!this.leaked.equals(that.leaked)) return false;
        return this.supplemented.equals(that.supplemented);
    }

    @Override
    public int hashCode() {
        int result = this.effective.hashCode();
        // Multiplying by 31 before each add makes the hash depend on which list holds which
        // elements.
        result = result * 31 + this.leaked.hashCode();
        result = result * 31 + this.supplemented.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DnsSelection(effective=" + this.effective + ", leaked=" + this.leaked + ", supplemented=" + this.supplemented + ")";
    }
}
