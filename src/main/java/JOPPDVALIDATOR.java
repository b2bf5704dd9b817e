/*
 * Checks an XML document posted in a request against a set of XSD schemas and answers with a JSON
 * report. ensureXsdExtracted copies five schema files into a working folder once and caches that
 * folder in xsdRoot. Every entry point calls it first, so later calls reuse the cached path.
 * validateJoppd builds the path of the main schema and passes it to validateAgainst.
 * validateAgainst decodes the POST body, validates it, gathers every parser message and fills the
 * request's response array with status, body and content type.
 */
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fiskalizacija.Cfg;
import fiskalizacija.HrFiskalizator;
import fiskalizacija.ReqParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class JOPPDVALIDATOR {

    public static String info = "Plugin za validaciju JOPPD XML shema (ObrazacJOPPD-v1-1) - izoliran, sa vlastitim shemama";
    public static String pluginName = "JOPPDVALIDATOR";

    /**
     * Stays null until the first extraction finishes; after that it holds the folder path, and the
     * early return in ensureXsdExtracted skips all further work.
     */
    private static volatile String xsdRoot = null;

    /**
     * Logging and registering under "joppdvalidator" are each wrapped so that a failure in either
     * one does not stop startup.
     */
    public static void main(String[] args) {
        ensureXsdExtracted();
        try {
            HrFiskalizator.logger.log(Level.INFO, "[JOPPDVALIDATOR] Plugin inicijaliziran, xsdRoot=" + xsdRoot);
        } catch (Exception e) {}
        try { Cfg.aadToPluginsSetup("joppdvalidator"); } catch (Exception e) {}
    }

    /**
     * Synchronized so that concurrent first calls do not extract the same files at once. xsdRoot
     * is set even when some copies failed, so within this process a failed file is not tried
     * again.
     */
    private static synchronized String ensureXsdExtracted() {
        if (xsdRoot != null) return xsdRoot;
        String radnifolder = null;
        try {
            radnifolder = (HrFiskalizator.p != null) ? HrFiskalizator.p.getProperty("RADNIFOLDER") : null;
        } catch (Exception e) {}
        // A missing or empty RADNIFOLDER property falls back to the process working directory.
        if (radnifolder == null || radnifolder.isEmpty()) {
            radnifolder = System.getProperty("user.dir");
        }
        String dir = radnifolder + File.separator + "plugins" + File.separator + "joppdvalidator_xsd";
        File d = new File(dir);
        if (!d.exists()) d.mkdirs();
        String[] schemas = {
            "xsd/joppd/ObrazacJOPPD-v1-1.xsd",
            "xsd/joppd/ObrazacJOPPDtipovi-v1-1.xsd",
            "xsd/joppd/ObrazacJOPPDmetapodaci-v1-1.xsd",
            "xsd/joppd/MetapodaciTipovi-v2-0.xsd",
            "xsd/joppd/TemeljniTipovi-v2-1.xsd"
        };
        for (String s : schemas) {
            // Strips the "xsd/" prefix, so "xsd/joppd/ObrazacJOPPD-v1-1.xsd" lands at
            // <dir>/joppd/ObrazacJOPPD-v1-1.xsd, which is the path validateJoppd builds.
            String relativePath = s.substring("xsd/".length());
            String outPath = dir + File.separator + relativePath;
            File outFile = new File(outPath);
            // An existing copy is kept as it is, so a changed schema only takes effect after its
            // copy is deleted.
            if (outFile.exists()) continue;
            outFile.getParentFile().mkdirs();
            // The output stream is opened before the null check on the resource, so the target
            // file already exists, empty, by the time the fallback copies into it.
            try (InputStream in = JOPPDVALIDATOR.class.getResourceAsStream("/" + s);
                 FileOutputStream out = new FileOutputStream(outFile)) {
                if (in == null) {
                    // Not bundled as a resource: fall back to the local schema folder
                    File srcFile = new File("fiskalizacija20" + File.separator + "joppdxsd" + File.separator + new File(s).getName());
                    if (!srcFile.exists()) throw new FileNotFoundException(srcFile.getPath());
                    // REPLACE_EXISTING is required because the empty file created by the output
                    // stream is already there; the continue still closes both streams.
                    Files.copy(srcFile.toPath(), outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } catch (Exception e) {
                // The streams are closed here: drop the empty or partial copy so a later start extracts it again
                outFile.delete();
                try {
                    HrFiskalizator.logger.log(Level.WARNING, "[JOPPDVALIDATOR] Extract failed: " + s + " - " + e.getMessage());
                } catch (Exception ex2) {}
            }
        }
        xsdRoot = dir;
        return xsdRoot;
    }

    public static Object[] validateJoppd(ReqParser rp) {
        return validateAgainst(rp, ensureXsdExtracted() + File.separator + "joppd" + File.separator + "ObrazacJOPPD-v1-1.xsd");
    }

    public static Object[] listSchemas(ReqParser rp) {
        ensureXsdExtracted();
        JsonObject resp = new JsonObject();
        JsonArray arr = new JsonArray();
        arr.add("joppd");
        resp.add("schemas", arr);
        resp.addProperty("xsdRoot", xsdRoot);
        rp.response[0] = 200;
        rp.response[1] = new Gson().toJson(resp);
        rp.response[2] = "application/json;charset=UTF-8";
        return rp.response;
    }

    private static Object[] validateAgainst(ReqParser rp, String xsdPath) {
        ensureXsdExtracted();
        String xml;
        try {
            // The body is treated as form-URL-encoded, so a literal '+' becomes a space; if
            // decoding throws, the raw body is validated instead.
            xml = URLDecoder.decode(rp.queryPOST, "UTF-8");
        } catch (Exception e) {
            xml = rp.queryPOST;
        }
        JsonArray errors = new JsonArray();
        boolean valid = true;
        try {
            SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            File xsd = new File(xsdPath);
            // If the extracted copy is missing, the same file name is looked up in the local
            // schema folder.
            if (!xsd.exists()) xsd = new File("fiskalizacija20" + File.separator + "joppdxsd" + File.separator + new File(xsdPath).getName());
            Validator validator = sf.newSchema(xsd).newValidator();
            // The posted document must not pull in external DTDs or schemas
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            final List<SAXParseException> collected = new ArrayList<>();
            // Warnings, errors and fatal errors are all collected instead of thrown, so one
            // response reports every problem; warnings also make the document invalid.
            validator.setErrorHandler(new ErrorHandler() {
                @Override public void warning(SAXParseException e) { collected.add(e); }
                @Override public void error(SAXParseException e) { collected.add(e); }
                @Override public void fatalError(SAXParseException e) { collected.add(e); }
            });
            try {
                validator.validate(new StreamSource(new StringReader(xml)));
            } catch (SAXException e) {
                // A fatal error can be thrown even after the handler has recorded it; only when
                // nothing was recorded is the message wrapped, with a null locator, which gives
                // line and column -1.
                if (collected.isEmpty()) collected.add(new SAXParseException(e.getMessage(), null));
            }
            if (!collected.isEmpty()) {
                valid = false;
                for (SAXParseException e : collected) {
                    JsonObject err = new JsonObject();
                    err.addProperty("line", e.getLineNumber());
                    err.addProperty("column", e.getColumnNumber());
                    err.addProperty("message", e.getMessage());
                    err.addProperty("severity", "error");
                    errors.add(err);
                }
            }
        } catch (Exception e) {
            valid = false;
            JsonObject err = new JsonObject();
            err.addProperty("line", 0);
            err.addProperty("column", 0);
            err.addProperty("message", e.getMessage());
            err.addProperty("severity", "fatal");
            errors.add(err);
        }

        JsonObject resp = new JsonObject();
        resp.addProperty("success", valid);
        resp.addProperty("xsd", xsdPath);
        resp.add("errors", errors);
        // Any collected message, warnings included, gives status 400.
        rp.response[0] = valid ? 200 : 400;
        rp.response[1] = new Gson().toJson(resp);
        rp.response[2] = "application/json;charset=UTF-8";
        return rp.response;
    }
}
