/*
 * Maps an integer setting to a working mode. Each mode carries the GUI class to open and three
 * flags (local, telemedicine, DICOM) that the rest of the program can test instead of comparing
 * constants.
 */
package br.ind.micromed.nomadx.enums;

import br.ind.micromed.nomadx.gui.NomadXDicomGUI;
import br.ind.micromed.nomadx.gui.NomadXLocalGUI;
import br.ind.micromed.nomadx.gui.NomadXTelemedicinaGUI;

import java.util.Map;
import java.util.TreeMap;

public enum ModoTrabalho {

    /**
     * Local only: isLocal is true and both other flags are false.
     */
    LOCAL(NomadXLocalGUI.class) {
        @Override
        public boolean isLocal() {
            return true;
        }

        @Override
        public boolean isTelemedicina() {
            return false;
        }
        @Override
        public boolean isDicom() {
            return false;
        }        
    },
    TELEMEDICINA(NomadXTelemedicinaGUI.class) {
        @Override
        public boolean isLocal() {
            return false;
        }

        @Override
        public boolean isTelemedicina() {
            return true;
        }

        @Override
        public boolean isDicom() {
            return false;
        }
    },
    /**
     * Shares its GUI class with TELEDICOM; the isLocal and isTelemedicina flags tell the two
     * apart.
     */
    LOCALDICOM(NomadXDicomGUI.class) {
        @Override
        public boolean isLocal() {
            return true;
        }

        @Override
        public boolean isTelemedicina() {
            return false;
        }

        @Override
        public boolean isDicom() {
            return true;
        }
    },
    TELEDICOM(NomadXDicomGUI.class) {
        @Override
        public boolean isLocal() {
            return false;
        }

        @Override
        public boolean isTelemedicina() {
            return true;
        }

        @Override
        public boolean isDicom() {
            return true;
        }
    };

    private Class<?> clazz;
    
    private ModoTrabalho(Class<?> clazz) {
        this.clazz = clazz;
    }
    
    public Class<?> getClazzGui() {
        return clazz;
    }

    abstract public boolean isLocal();

    abstract public boolean isTelemedicina();

    abstract public boolean isDicom();

    /**
     * 1, 2 and 3 pick TELEMEDICINA, LOCALDICOM and TELEDICOM; any other value, including 0 or a
     * negative number, falls back to LOCAL.
     */
    public static ModoTrabalho get(int type) {
        if (type == 1) {
            return TELEMEDICINA;
        } else if (type == 2) {
            return LOCALDICOM;
        } else if (type == 3) {
            return TELEDICOM;
        } else {
            return LOCAL;
        }
    }

    /**
     * Returns a new map of display labels to the codes accepted by get. Because it is a TreeMap,
     * the labels iterate in alphabetical order, not in code order.
     */
    public static Map<String, Integer> mode() {
        return new TreeMap<String, Integer>() {
            {
                put("Local", 0);
                put("Telemedicina", 1);
                put("Local + DICOM", 2);
                put("Telemedicina + DICOM", 3);
            }
        };
    }
}
