// Stand-in for the host platform (kd.bos): the runner that plays the host for a user. It reads commands,
// one a line, from a script file (or stdin with "-") and prints what the forms show. Commands: see README.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Views are driven by typed script commands and their recorded log is printed as text, unlike the
 * platform, where a user works the forms through its web client.
 */
public final class Runner {
    private final PrintStream out;
    private final File base;
    private final Map<FormView, Integer> seen = new LinkedHashMap<>();

    public Runner(PrintStream out, File base) {
        this.out = out;
        this.base = base;
    }

    public static void main(String[] args) throws Exception {
        String file = args.length == 0 ? "-" : args[0];
        File base = "-".equals(file) ? new File(".") : new File(file).getAbsoluteFile().getParentFile();
        Reader in = "-".equals(file) ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
                : new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        new Runner(out, base).run(new BufferedReader(in));
        System.exit(0);
    }

    /** Runs every command of the reader. */
    public void run(BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            try {
                exec(tokens(line));
            } catch (Throwable e) {
                Throwable c = e;
                while (c.getCause() != null && c.getMessage() == null) c = c.getCause();
                out.println("error: " + c);
            }
            printNewLog();
        }
    }

    private void exec(List<String> t) throws Exception {
        String cmd = t.get(0);
        FormView v = Host.top();
        if (cmd.startsWith("@")) {
            // "@FORMID command ...": the command acts on the latest open view of that form (e.g. an embedded page)
            for (FormView o : Host.views()) if (!o.isClosed() && o.getFormId().equalsIgnoreCase(cmd.substring(1))) v = o;
            t = t.subList(1, t.size());
            cmd = t.get(0);
        }
        if (v == null && !cmd.matches("load|open|store|yes|no")) throw new IllegalStateException("no form is open");
        switch (cmd) {
            case "load":
                try (Reader r = new InputStreamReader(new FileInputStream(file(t.get(1))), StandardCharsets.UTF_8)) {
                    DataLoader.load(r);
                }
                return;
            case "open": {
                Map<String, Object> params = new LinkedHashMap<>();
                for (String p : t.subList(2, t.size())) {
                    int eq = p.indexOf('=');
                    String val = p.substring(eq + 1);
                    // A JSON list or object arrives as the host hands custom params on: a JSONArray / JSONObject.
                    // "123L" arrives as a Long, like an id a caller hands on.
                    params.put(p.substring(0, eq), val.startsWith("[") || val.startsWith("{") ? com.alibaba.fastjson.JSON.parse(val)
                            : val.matches("-?\\d+L") ? (Object) Long.valueOf(val.substring(0, val.length() - 1)) : val);
                }
                Host.open(t.get(1), params);
                return;
            }
            case "set": {
                boolean withRow = t.size() > 3;
                v.userSetValue(t.get(1), "null".equals(t.get(2)) ? null : t.get(2), withRow ? row(t.get(3)) : -1);
                return;
            }
            case "addrow":
                v.addRow(t.get(1));
                return;
            case "delrow":
                v.deleteRow(t.get(1), row(t.get(2)));
                return;
            case "row":
                v.rowClick(t.get(1), row(t.get(2)));
                return;
            case "click":
                v.click(t.get(1));
                return;
            case "tab":
                v.selectTab(t.get(1), t.get(2));
                return;
            case "item":
                v.itemClick(t.get(1));
                return;
            case "op":
                v.invokeOperation(t.get(1));
                return;
            case "select": {
                boolean grid = !t.get(1).matches("\\d+");
                int[] rows = new int[t.size() - (grid ? 2 : 1)];
                for (int i = 0; i < rows.length; i++) rows[i] = row(t.get(i + (grid ? 2 : 1)));
                if (grid) v.selectGridRows(t.get(1), rows);
                else v.selectListRows(rows);
                return;
            }
            case "f7":
                v.openLookup(t.get(1), t.size() > 2 ? row(t.get(2)) : -1);
                return;
            case "pick":
                v.pickSelected();
                return;
            case "link":
                v.hyperlink(t.get(1), row(t.get(2)));
                return;
            case "yes":
            case "no":
                Host.confirming().answer("yes".equals(cmd));
                return;
            case "query":
                v.query();
                return;
            case "node":
                v.treeNodeClick(row(t.get(1)));
                return;
            case "upload":
                v.uploadFile(t.get(1), file(t.get(2)));
                return;
            case "wait":
                for (int i = 0; i < 600 && v.pollProgress(); i++) Thread.sleep(50);
                return;
            case "show":
                out.print(v.describe());
                return;
            case "store":
                for (DynamicObject o : Store.get().all(t.get(1))) {
                    if (t.size() < 3 || String.valueOf(o.getPkValue()).equals(t.get(2))) out.println(dump(o));
                }
                return;
            case "close":
                v.close();
                return;
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    /** A stored record as text: fields, references as their number, entries as [rows]. */
    private static String dump(DynamicObject o) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : o.standinValues().entrySet()) {
            if (e.getValue() == null) continue;
            if (sb.length() > 1) sb.append(", ");
            sb.append(e.getKey()).append('=');
            if (e.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                sb.append('[');
                for (DynamicObject r : (kd.bos.dataentity.entity.DynamicObjectCollection) e.getValue()) sb.append(dump(r));
                sb.append(']');
            } else {
                sb.append(FormView.text(e.getValue()));
            }
        }
        return sb.append('}').toString();
    }

    /** Prints what the open views recorded since the last command. */
    private void printNewLog() {
        for (FormView v : Host.views()) seen.putIfAbsent(v, 0);
        for (FormView v : new ArrayList<>(seen.keySet())) {
            List<String> log = v.getLog();
            int from = seen.get(v);
            for (int i = from; i < log.size(); i++) out.println("  [" + v.getFormId() + "] " + log.get(i));
            seen.put(v, log.size());
        }
    }

    private File file(String name) {
        File f = new File(name);
        return f.exists() || f.isAbsolute() ? f : new File(base, name);
    }

    /** Rows are counted from 1 in commands. */
    private static int row(String s) {
        return Integer.parseInt(s) - 1;
    }

    private static List<String> tokens(String line) {
        List<String> t = new ArrayList<>();
        StringBuilder cur = null;
        boolean quoted = false;
        char[] cs = line.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            char c = cs[i];
            if (c == '\\' && i + 1 < cs.length && cs[i + 1] == '"') {
                // \" is a quote inside a value
                if (cur == null) cur = new StringBuilder();
                cur.append(cs[++i]);
            } else if (c == '"') {
                quoted = !quoted;
                if (cur == null) cur = new StringBuilder();
            } else if (Character.isWhitespace(c) && !quoted) {
                if (cur != null) t.add(cur.toString());
                cur = null;
            } else {
                if (cur == null) cur = new StringBuilder();
                cur.append(c);
            }
        }
        if (cur != null) t.add(cur.toString());
        return t;
    }
}
