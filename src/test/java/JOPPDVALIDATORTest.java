import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fiskalizacija.Cfg;
import fiskalizacija.ReqParser;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

// The plug-in extracts its schemas once per JVM, so RADNIFOLDER is set once and the steps run in order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JOPPDVALIDATORTest {

    @ClassRule public static TemporaryFolder radnifolder = new TemporaryFolder();
    static String xsdRoot;

    @BeforeClass public static void setRadnifolder() {
        System.setProperty("RADNIFOLDER", radnifolder.getRoot().getPath());
        xsdRoot = radnifolder.getRoot().getPath() + "/plugins/joppdvalidator_xsd";
    }

    @Test public void step4MainExtractsSchemasAndRegisters() {
        JOPPDVALIDATOR.main(new String[0]);
        for (String s : new String[] {"ObrazacJOPPD-v1-1", "ObrazacJOPPDtipovi-v1-1", "ObrazacJOPPDmetapodaci-v1-1", "MetapodaciTipovi-v2-0", "TemeljniTipovi-v2-1"}) {
            assertTrue(s, new File(xsdRoot + "/joppd/" + s + ".xsd").length() > 0);
        }
        assertSame(JOPPDVALIDATOR.class, Cfg.plugins.get("joppdvalidator"));
    }

    @Test public void step5ListSchemas() {
        Object[] response = JOPPDVALIDATOR.listSchemas(new ReqParser(""));
        assertEquals(200, response[0]);
        assertEquals("{\"schemas\":[\"joppd\"],\"xsdRoot\":\"" + xsdRoot + "\"}", response[1]);
        assertEquals("application/json;charset=UTF-8", response[2]);
    }
}
