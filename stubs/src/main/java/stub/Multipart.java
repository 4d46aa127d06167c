// Part of the stand-in server for local runs and tests.
package stub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    static void parse(byte[] in, String contentType, Map<String, String> fields, Map<String, Req.FilePart> files) {
        Matcher bm = BOUNDARY.matcher(contentType);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(in, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < in.length && in[start] == '-' && in[start + 1] == '-') break;
            start += 2;
            int headEnd = indexOf(in, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(in, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(in, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(in, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher nm = NAME.matcher(head), fm = FILENAME.matcher(head);
            if (nm.find()) {
                if (fm.find()) {
                    Req.FilePart p = new Req.FilePart();
                    p.name = nm.group(1);
                    p.filename = fm.group(1);
                    p.data = data;
                    for (String line : head.split("\r\n"))
                        if (line.toLowerCase().startsWith("content-type:")) p.contentType = line.substring(13).trim();
                    files.put(p.name, p);
                } else fields.put(nm.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
