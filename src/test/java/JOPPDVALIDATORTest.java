/*
 * Exercises the JOPPDVALIDATOR plug-in against a JUnit temporary folder that stands in as
 * RADNIFOLDER, set as a system property before any test runs. The steps run in name order: three
 * validateJoppd calls on the sample and on broken bodies, then main, which must leave five
 * non-empty schema files under xsdRoot and register the class, then listSchemas. Each call answers
 * an array of status, body and content type, and bodies are compared as exact JSON text or parsed
 * with Gson.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fiskalizacija.Cfg;
import fiskalizacija.ReqParser;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

// The plug-in extracts its schemas once per JVM, so RADNIFOLDER is set once and the steps run in order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JOPPDVALIDATORTest {

    /**
     * The rule creates the folder before setRadnifolder runs and deletes it after the last step,
     * so all steps share one set of extracted schemas.
     */
    @ClassRule public static TemporaryFolder radnifolder = new TemporaryFolder();
    static String xsdRoot;

    @BeforeClass public static void setRadnifolder() {
        System.setProperty("RADNIFOLDER", radnifolder.getRoot().getPath());
        xsdRoot = radnifolder.getRoot().getPath() + "/plugins/joppdvalidator_xsd";
    }

    static String sample() throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/test/resources/joppd.xml")), "UTF-8");
    }

    static Object[] validate(String xml) throws Exception {
        // The XML is URL-encoded as UTF-8 before it becomes queryPOST, so every case reaches the
        // plug-in in that form.
        return JOPPDVALIDATOR.validateJoppd(new ReqParser(URLEncoder.encode(xml, "UTF-8")));
    }

    // Before any main has run, as a host's first call may be.
    @Test public void step1ValidateJoppdAcceptsTheSample() throws Exception {
        Object[] response = validate(sample());
        assertEquals(200, response[0]);
        // Exact text: the absolute path of the main schema under xsdRoot and an empty errors
        // array.
        assertEquals("{\"success\":true,\"xsd\":\"" + xsdRoot + "/joppd/ObrazacJOPPD-v1-1.xsd\",\"errors\":[]}", response[1]);
    }

    @Test public void step2ValidateJoppdReportsAShortOibWhereItStands() throws Exception {
        // Every occurrence of the 11-digit value becomes 7 digits.
        String xml = sample().replace("12345678903", "1234567");
        Object[] response = validate(xml);
        assertEquals(400, response[0]);
        JsonObject answer = JsonParser.parseString((String) response[1]).getAsJsonObject();
        assertFalse(answer.get("success").getAsBoolean());
        JsonObject error = answer.getAsJsonArray("errors").get(0).getAsJsonObject();
        // The expected line is the count of pieces in the text before the first "1234567": four
        // newlines before it give 5. split drops trailing empty pieces, so a prefix ending in a
        // newline would count one line short.
        assertEquals(xml.substring(0, xml.indexOf("1234567")).split("\n").length, error.get("line").getAsInt());
        assertTrue(error.get("column").getAsInt() > 0);
        assertTrue(error.get("message").getAsString().contains("1234567"));
        assertEquals("error", error.get("severity").getAsString());
    }

    @Test public void step3ValidateJoppdRejectsABodyThatIsNotXml() throws Exception {
        Object[] response = validate("not xml");
        assertEquals(400, response[0]);
        JsonObject answer = JsonParser.parseString((String) response[1]).getAsJsonObject();
        assertFalse(answer.get("success").getAsBoolean());
        assertTrue(answer.getAsJsonArray("errors").size() > 0);
    }

    @Test public void step4MainExtractsSchemasAndRegisters() {
        JOPPDVALIDATOR.main(new String[0]);
        for (String s : new String[] {"ObrazacJOPPD-v1-1", "ObrazacJOPPDtipovi-v1-1", "ObrazacJOPPDmetapodaci-v1-1", "MetapodaciTipovi-v2-0", "TemeljniTipovi-v2-1"}) {
            // length() is 0 for a missing file, so this checks both that each file exists and that
            // it is non-empty.
            assertTrue(s, new File(xsdRoot + "/joppd/" + s + ".xsd").length() > 0);
        }
        // The Cfg stub stores the class that called aadToPluginsSetup, so this passes only if
        // JOPPDVALIDATOR makes that call itself.
        assertSame(JOPPDVALIDATOR.class, Cfg.plugins.get("joppdvalidator"));
    }

    @Test public void step5ListSchemas() {
        Object[] response = JOPPDVALIDATOR.listSchemas(new ReqParser(""));
        assertEquals(200, response[0]);
        assertEquals("{\"schemas\":[\"joppd\"],\"xsdRoot\":\"" + xsdRoot + "\"}", response[1]);
        assertEquals("application/json;charset=UTF-8", response[2]);
    }
}
