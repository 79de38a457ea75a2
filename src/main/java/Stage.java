/**
 * The race being driven, as the race camera sees it.
 */
public final class Stage {
	/** Index of the track, from 0. */
	public int stageIndex;
	/**
	 * True when the cars start facing +z, so the camera flies in from +z; a mirrored race runs the
	 * other way.
	 */
	public boolean forward;

	public Stage(int track, boolean mirrored) {
		this.stageIndex = track;
		this.forward = !mirrored;
	}

	/** The track's number, from 1, as the data files name it. */
	public final int getTrackNumber() {
		return stageIndex + 1;
	}

	public final boolean isMirrored() {
		return !forward;
	}
}
