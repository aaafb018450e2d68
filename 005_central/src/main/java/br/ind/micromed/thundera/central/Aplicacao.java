/*
 * Boots the central desktop application and provides its shutdown path. main reads the build
 * number from the matching jar manifest, sets the system look and feel and loads the Spring
 * context from an XML resource. It then either creates the H2 database schema when the database
 * file is missing or updates the existing database, rewrites the external INI configurations, and
 * opens ValidacaoGUI on the Swing thread. Each startup helper catches and logs its own exceptions,
 * so a failed helper does not stop the later steps. shutdown stops background work, destroys the
 * Spring context and exits.
 */
package br.ind.micromed.thundera.central;

import br.ind.micromed.thundera.central.configuracao.externa.AtualizacaoConfiguracaoExterna;
import br.ind.micromed.thundera.central.configuracao.externa.AtualizacaoConfiguracaoNomad;
import br.ind.micromed.thundera.central.configuracao.externa.AtualizacaoConfiguracaoWincardio;
import br.ind.micromed.thundera.central.ddl.SchemeExport;
import br.ind.micromed.thundera.central.executor.Executores;
import br.ind.micromed.thundera.central.session.Session;
import br.ind.micromed.thundera.central.update.UpdateDB;
import br.ind.micromed.thundera.central.validacao.gui.ValidacaoGUI;
import br.ind.micromed.thundera.util.async.ThunderaAsync;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.io.IOUtils;

public class Aplicacao {
    public static final int STAGE_REQUEST = 3;
    public static final int EMPTY_PANEL = 3 ;
    public static final int STAGE_LEITOR_EXAME = 5;


    /**
     * Switches Swing to the platform's native look and feel; on failure the error is only logged
     * and Swing keeps its default look.
     */
    private static void installLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(),ex);
        }
    }

    /**
     * Reads the whole /spring/application.xml classpath resource into memory, closes the stream
     * and hands the bytes to SpringIoC.load; the SpringIoC.inject calls later in main rely on this
     * having run, and a failure here is only logged.
     */
    private static void startContextSpring() {
        try {
            InputStream stream = Aplicacao.class.getResourceAsStream("/spring/application.xml");
            byte[] content = IOUtils.toByteArray(stream);
            IOUtils.closeQuietly(stream);
            SpringIoC.load(content);
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(),ex);
        }
    }

    /**
     * The order matters: recoveryBuildNumber fills Session.build first, and startContextSpring
     * must finish before the database step, because that step obtains SchemeExport or UpdateDB
     * through SpringIoC.inject.
     */
    public static void main(String[] args) throws Exception {
        recoveryBuildNumber();
        installLookAndFeel();
        startContextSpring();
        ThunderaLog.enableLogSQL(false);
        Session session = Session.getInstance();
        ThunderaLog.debug(new StringBuilder().append("Start App -> ").append(new Date()).toString());
        // The path is relative, so the file is looked up under the database folder of the current
        // working directory; if it is absent the schema is created from scratch, otherwise the
        // existing database is updated.
        File h2 = new File("./database/THUNDERA.h2.db");
        if (!h2.exists()) {
            SchemeExport export = SpringIoC.inject(SchemeExport.class);
            export.create();
        } else {
            UpdateDB update =SpringIoC.inject(UpdateDB.class);
            update.execute();
        }
        registraAtualizadoresConfiguracaoExterno();
        ThunderaLog.debug(new StringBuilder().append("Database -> ").append(h2).toString());
        ThunderaLog.debug(new StringBuilder().append("Session App -> ").append(session).toString());
        // The first window is built on the Swing event dispatch thread, and main returns right
        // after scheduling it.
        SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
		        ValidacaoGUI gui =new ValidacaoGUI();
		        gui.start();
			}
        });
    }

	/**
	 * Scans every MANIFEST.MF on the classpath and takes the first whose URL path, lower-cased,
	 * contains central-. Its Build-Version attribute becomes Session.build, which is null if the
	 * attribute is missing. With no matching manifest Session.build is left untouched, and read
	 * errors are only logged.
	 */
	private static void recoveryBuildNumber() {
		try {
			Enumeration<URL> enumeration = Aplicacao.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (enumeration.hasMoreElements()) {
                URL url = (URL) enumeration.nextElement();
                if (url.getPath().toLowerCase().contains("central-")) {
                    InputStream manifestStream = url.openStream();
                    Manifest manifest;
                    try {
                        manifest = new Manifest(manifestStream);
                    } finally {
                        IOUtils.closeQuietly(manifestStream);
                    }
                    Attributes attributes =	manifest.getMainAttributes();	
                    Session.build = attributes.getValue("Build-Version");
                    break;
                }
            }
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(),ex);
        }
		
	}
    
    /**
     * Runs the two INI updaters in list order. A single try block wraps the loop, so an exception
     * escaping the first updater would skip the second.
     */
    private static void registraAtualizadoresConfiguracaoExterno() {
    	try {
    		List<AtualizacaoConfiguracaoExterna> atualizacoes = new ArrayList<AtualizacaoConfiguracaoExterna>();
    		atualizacoes.add(new AtualizacaoConfiguracaoNomad());
    		atualizacoes.add(new AtualizacaoConfiguracaoWincardio());
    		for(AtualizacaoConfiguracaoExterna config : atualizacoes) {
    			config.atualizacao();
    		}
    	}catch(Exception e) {
    		ThunderaLog.error(e.getMessage(), e);
    	}
    }
    /**
     * Sets the async shutdown flag before stopping the executor tasks and the async pool, destroys
     * the Spring context, and only then ends the JVM with status 0.
     */
    public static void shutdown() {
        ThunderaAsync.setShutdow(true);
        Executores.getInstance().stopTask();
        ThunderaAsync.getInstance().shutdow();
        SpringIoC.destroy();
        System.exit(0);
    }
}
