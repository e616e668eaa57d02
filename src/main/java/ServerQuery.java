public class ServerQuery {

	/**
	 * Prints the full server stat to the console without opening the window.
	 */
	public static void main(String[] args) {
		MCQuery query = new MCQuery("mc-server.example");
		String status = query.fullStat().asJSON();
		System.out.println(status.replace(',', '\n')); // prints the full stat one field per line
	}

}
