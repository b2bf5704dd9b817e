// Stand-in for the HrFiskalizator host's request: only the members the plug-in uses.
package fiskalizacija;

public class ReqParser {

    /** The request body as the client sent it. */
    public String queryPOST;
    /** Status, body and content type of the answer. */
    public Object[] response = new Object[3];

    public ReqParser(String queryPOST) {
        this.queryPOST = queryPOST;
    }
}
