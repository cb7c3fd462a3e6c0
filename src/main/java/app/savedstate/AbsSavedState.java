package app.savedstate;

import android.os.Parcel;
import android.os.Parcelable;

import creators.SavedStateCreator;

import checks.Preconditions;

/**
 * Base class for saved state that keeps the state of its superclass.
 */
public abstract class AbsSavedState implements Parcelable {
    public static final EmptySavedState EMPTY_STATE = new EmptySavedState();

    /**
     * Every instance keeps a non-null superState or none at all. EMPTY_STATE given to the
     * constructor is stored as null.
     */
    public static final Parcelable.Creator<AbsSavedState> CREATOR = new SavedStateCreator(1);

    public final Parcelable superState;
    /**
     * Constructor used to make the EMPTY_STATE singleton
     */
    public AbsSavedState() {
        this.superState = null;
    }

    /**
     * Constructor called by derived classes when creating their SavedState objects
     *
     * @param superState The state of the superclass of this view
     */
    public AbsSavedState(Parcelable superState) {
        // The throw keeps a null superState from falling through even if fail returns.
        if (superState == null) {
            Preconditions.fail("superState must not be null");
            throw null;
        }
        this.superState = superState == EMPTY_STATE ? null : superState;
    }

    /**
     * Constructor used when reading from a parcel. Reads the state of the superclass.
     */
    public AbsSavedState(Parcel source, ClassLoader loader) {
        // A null read back becomes EMPTY_STATE, so writing a state built from EMPTY_STATE and
        // reading it again yields EMPTY_STATE, not null.
        Parcelable superState = source.readParcelable(loader);
        this.superState = superState == null ? EMPTY_STATE : superState;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(superState, flags);
    }
}
