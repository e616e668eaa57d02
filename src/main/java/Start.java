/**
 * Welcome to the start of the fun that is
 * NKPG-Gamings Tekkit status V1.0
 */

public class Start {

	/**
	 * Building the window also starts its timer and runs the first query.
	 */
	public static void main(String[] args) {
		new GUI();
	}

}
