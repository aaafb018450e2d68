// Start-command setting for the recorder's card reader (a device): stores a folder as the card drive
// (NOMADX.UNIDADE_USB), since the settings screen offers only File.listRoots(), which is / on Linux.
// Run by start.sh: java -cp <h2.jar> stubs/UnidadeUsb.java <database path> <folder>
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class UnidadeUsb {

	public static void main(String[] args) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:h2:" + args[0], "sa", "");
				PreparedStatement ps = connection.prepareStatement("UPDATE NOMADX SET UNIDADE_USB = ?")) {
			ps.setString(1, args[1]);
			ps.executeUpdate();
		}
	}
}
