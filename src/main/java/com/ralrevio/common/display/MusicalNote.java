package com.ralrevio.common.display;

/**
 * 
 * Enumerator encapsulating the set of musical notes that can be generated.
 * 
 *
 */
enum MusicalNote {

	//************************************************************************
	// Public Members
	//************************************************************************

	C0(16.35),
	/**
	 * Each octave doubles the frequency, for example A4 440 and A5 880.
	 */
	C1(32.70),
	C2(65.41),
	C3(130.8),
	C4(261.6),
	C5(523.3),
	C6(1047),
	C7(2093),
	C8(4186),
	Cs0(17.32),
	Cs1(34.65),
	Cs2(69.30),
	Cs3(138.6),
	Cs4(277.2),
	Cs5(554.4),
	Cs6(1109),
	Cs7(2217),
	Cs8(4435),
	D0(18.35),
	D1(36.71),
	D2(73.42),
	D3(146.8),
	D4(293.7),
	D5(587.3),
	D6(1175),
	D7(2349),
	D8(4699),
	Eb0(19.45),
	Eb1(38.89),
	Eb2(77.78),
	Eb3(155.6),
	Eb4(311.1),
	Eb5(622.3),
	Eb6(1245),
	Eb7(2489),
	Eb8(4978),
	E0(20.60),
	E1(41.20),
	E2(82.41),
	E3(164.8),
	E4(329.6),
	E5(659.3),
	E6(1319),
	E7(2637),
	E8(5274),
	F0(21.83),
	F1(43.65),
	F2(87.31),
	F3(174.6),
	F4(349.2),
	F5(698.5),
	F6(1397),
	F7(2794),
	F8(5588),
	Fs0(23.12),
	Fs1(46.25),
	Fs2(92.50),
	Fs3(185.0),
	Fs4(370.0),
	Fs5(740.0),
	Fs6(1480),
	Fs7(2960),
	Fs8(5920),
	G0(24.50),
	G1(49.00),
	G2(98.00),
	G3(196.0),
	G4(392.0),
	G5(784.0),
	G6(1568),
	G7(3136),
	G8(6272),
	Gs0(25.96),
	Gs1(51.91),
	Gs2(103.8),
	Gs3(207.7),
	Gs4(415.3),
	Gs5(830.6),
	Gs6(1661),
	Gs7(3322),
	Gs8(6645),
	A0(27.50),
	A1(55.00),
	A2(110.0),
	A3(220.0),
	A4(440.0),
	A5(880.0),
	A6(1760),
	A7(3520),
	A8(7040),
	Bb0(29.14),
	Bb1(58.27),
	Bb2(116.5),
	Bb3(233.1),
	Bb4(466.2),
	Bb5(932.3),
	Bb6(1865),
	Bb7(3729),
	Bb8(7459),
	B0(30.87),
	B1(61.74),
	B2(123.5),
	B3(246.9),
	B4(493.9),
	B5(987.8),
	B6(1976),
	B7(3951),
	B8(7902),
	/**
	 * P is a pause with frequency 0. parse returns it for anything it cannot recognize.
	 */
	P(0);
	
	//************************************************************************
	// Public Methods
	//************************************************************************

	/**
	 * Convert a string with potentially a hash sign to a note. 
	 *
	 * @param string String to look up.
	 * @return MusicalNote corresponding to the string or a pause if not recognized.
	 */
	public static MusicalNote parse(String string) {
		// "C#4" becomes "Cs4". Matching is case-sensitive, so "c4" gives P. Only Eb and Bb exist
		// as flats, so "Db4" gives P. A null string throws NullPointerException before the try.
		String noteName = string.replace('#', 's');
		try {
			return MusicalNote.valueOf(MusicalNote.class, noteName); 
		} catch (Exception e){	
			// This catches the IllegalArgumentException valueOf throws for an unknown name.
			return MusicalNote.P;
		}
	}

	/**
	 * @return  the frequency of the note.
	 */
	public double getFrequency() {
		return frequency;
	}

	//************************************************************************
	// Private Members
	//************************************************************************

	private final double frequency;

	//************************************************************************
	// Private Methods
	//************************************************************************
	
	MusicalNote(double frequency) {
		this.frequency = frequency;
	}

}
