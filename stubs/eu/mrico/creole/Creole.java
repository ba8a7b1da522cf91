// Stand-in for the outside Creole parser library, which no registry serves; written from its callers.
package eu.mrico.creole;

import eu.mrico.creole.ast.Bold;
import eu.mrico.creole.ast.Cell;
import eu.mrico.creole.ast.Document;
import eu.mrico.creole.ast.Element;
import eu.mrico.creole.ast.Heading;
import eu.mrico.creole.ast.HorizontalRule;
import eu.mrico.creole.ast.Image;
import eu.mrico.creole.ast.Italic;
import eu.mrico.creole.ast.LineBreak;
import eu.mrico.creole.ast.Link;
import eu.mrico.creole.ast.List;
import eu.mrico.creole.ast.ListItem;
import eu.mrico.creole.ast.Paragraph;
import eu.mrico.creole.ast.Preformatted;
import eu.mrico.creole.ast.Row;
import eu.mrico.creole.ast.Table;
import eu.mrico.creole.ast.Text;
import eu.mrico.creole.ast.Underline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses Creole 1.0 into an AST: headings, paragraphs, bold, italic, underline, links, images,
 * nested lists, tables, line breaks, rules and preformatted text. Extensions: an inline
 * {@code <<pagebreak>>} or {@code <<pagebreak landscape>>}, and cell attributes written as
 * {@code (align=l|c|r width=N border=N colspan=N rowspan=N)} at the start of a cell.
 */
public class Creole {

    private static final Pattern HEADING = Pattern.compile("^\\s*(={1,6})\\s*(.*?)\\s*=*\\s*$");
    private static final Pattern LIST_ITEM = Pattern.compile("^\\s*([*#]+)\\s+(.*)$");
    private static final Pattern CELL_ATTRS = Pattern.compile("^\\(((?:\\s*(?:align|width|border|colspan|rowspan)=\\w+)+)\\s*\\)\\s*");

    public static Document parse(String text) throws CreoleException {
        if (text == null) {
            throw new CreoleException("No text to parse");
        }
        return new Creole().parseDocument(text);
    }

    private final Document document = new Document();
    private final StringBuilder paragraph = new StringBuilder();
    private final Deque<List> lists = new ArrayDeque<>();
    private StringBuilder listItemText;
    private ListItem listItem;
    private Table table;

    private Document parseDocument(String text) {
        String[] lines = text.split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            Matcher heading = HEADING.matcher(line);
            Matcher item = LIST_ITEM.matcher(line);
            if (trimmed.equals("{{{")) {
                flush();
                StringBuilder pre = new StringBuilder();
                while (++i < lines.length && !lines[i].trim().equals("}}}")) {
                    pre.append(pre.length() > 0 ? "\n" : "").append(lines[i]);
                }
                document.add(new Preformatted(pre.toString()));
            } else if (trimmed.isEmpty()) {
                flush();
            } else if (heading.matches()) {
                flush();
                document.add(new Heading(heading.group(1).length(), heading.group(2)));
            } else if (trimmed.matches("-{4,}")) {
                flush();
                document.add(new HorizontalRule());
            } else if (item.matches()) {
                flushParagraph();
                flushTable();
                addListItem(item.group(1).length(), item.group(2));
            } else if (trimmed.startsWith("|")) {
                flushParagraph();
                flushList();
                addRow(trimmed);
            } else if (listItemText != null) {
                listItemText.append(' ').append(trimmed);
            } else {
                flushTable();
                paragraph.append(paragraph.length() > 0 ? " " : "").append(trimmed);
            }
        }
        flush();
        return document;
    }

    private void flush() {
        flushParagraph();
        flushList();
        flushTable();
    }

    private void flushParagraph() {
        if (paragraph.length() > 0) {
            Paragraph p = new Paragraph();
            inline(paragraph.toString(), p);
            document.add(p);
            paragraph.setLength(0);
        }
    }

    private void flushListItem() {
        if (listItem != null) {
            inline(listItemText.toString(), listItem);
            listItemText = null;
        }
    }

    private void flushList() {
        flushListItem();
        listItem = null;
        lists.clear();
    }

    private void flushTable() {
        table = null;
    }

    private void addListItem(int depth, String text) {
        flushListItem();
        while (lists.size() > depth) {
            lists.pop();
        }
        while (lists.size() < depth) {
            List list = new List();
            if (lists.isEmpty()) {
                document.add(list);
            } else {
                ListItem parent = lastItem(lists.peek());
                if (parent == null) {
                    parent = new ListItem();
                    lists.peek().add(parent);
                }
                parent.add(list);
            }
            lists.push(list);
        }
        listItem = new ListItem();
        lists.peek().add(listItem);
        listItemText = new StringBuilder(text.trim());
    }

    private static ListItem lastItem(List list) {
        ListItem last = null;
        for (Element child : list) {
            last = (ListItem) child;
        }
        return last;
    }

    private void addRow(String line) {
        if (table == null) {
            table = new Table();
            document.add(table);
        }
        Row row = new Row();
        java.util.List<String> cells = splitCells(line.substring(1));
        if (!cells.isEmpty() && cells.get(cells.size() - 1).trim().isEmpty()) {
            cells.remove(cells.size() - 1);
        }
        for (String raw : cells) {
            boolean isHeading = raw.startsWith("=");
            String content = (isHeading ? raw.substring(1) : raw).trim();
            Cell cell = new Cell(isHeading);
            Matcher attrs = CELL_ATTRS.matcher(content);
            if (attrs.find()) {
                for (String attr : attrs.group(1).trim().split("\\s+")) {
                    String[] kv = attr.split("=");
                    switch (kv[0]) {
                        case "align": cell.setHalign(kv[1]); break;
                        case "width": cell.setWidth(Integer.parseInt(kv[1])); break;
                        case "border": cell.setBorderwidth(Integer.parseInt(kv[1])); break;
                        case "colspan": cell.setColspan(Integer.parseInt(kv[1])); break;
                        default: cell.setRowspan(Integer.parseInt(kv[1]));
                    }
                }
                content = content.substring(attrs.end());
            }
            inline(content, cell);
            row.add(cell);
        }
        table.add(row);
    }

    /** Splits at '|' outside links and images; the last part is what follows the last '|'. */
    private static java.util.List<String> splitCells(String line) {
        java.util.List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < line.length(); i++) {
            if (line.startsWith("[[", i) || line.startsWith("{{", i)) {
                depth++;
            } else if ((line.startsWith("]]", i) || line.startsWith("}}", i)) && depth > 0) {
                depth--;
            }
            if (line.charAt(i) == '|' && depth == 0) {
                cells.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(line.charAt(i));
            }
        }
        cells.add(cell.toString());
        return cells;
    }

    /** Parses inline markup of text into children of target. */
    private static void inline(String text, Element target) {
        Deque<Element> open = new ArrayDeque<>();
        open.push(target);
        StringBuilder buf = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int end;
            if (text.charAt(i) == '~' && i + 1 < text.length()) {
                buf.append(text.charAt(i + 1));
                i += 2;
                continue;
            }
            if (text.startsWith("{{{", i) && (end = text.indexOf("}}}", i + 3)) != -1) {
                addText(buf, open.peek());
                open.peek().add(new Preformatted(text.substring(i + 3, end)));
                i = end + 3;
            } else if (text.startsWith("[[", i) && (end = text.indexOf("]]", i + 2)) != -1) {
                addText(buf, open.peek());
                String inner = text.substring(i + 2, end);
                int bar = inner.indexOf('|');
                Link link = new Link((bar < 0 ? inner : inner.substring(0, bar)).trim());
                inline((bar < 0 ? inner : inner.substring(bar + 1)).trim(), link);
                open.peek().add(link);
                i = end + 2;
            } else if (text.startsWith("{{", i) && (end = text.indexOf("}}", i + 2)) != -1) {
                addText(buf, open.peek());
                String inner = text.substring(i + 2, end);
                int bar = inner.indexOf('|');
                open.peek().add(new Image((bar < 0 ? inner : inner.substring(0, bar)).trim()));
                i = end + 2;
            } else if (text.startsWith("<<pagebreak", i) && (end = text.indexOf(">>", i)) != -1) {
                addText(buf, open.peek());
                open.peek().add(new LineBreak(true, text.substring(i, end).contains("landscape")));
                i = end + 2;
            } else if (text.startsWith("\\\\", i)) {
                addText(buf, open.peek());
                open.peek().add(new LineBreak(false, false));
                i += 2;
            } else if (text.startsWith("**", i) || text.startsWith("__", i)
                    || (text.startsWith("//", i) && (i == 0 || text.charAt(i - 1) != ':'))) {
                addText(buf, open.peek());
                toggle(text.substring(i, i + 2), open);
                i += 2;
            } else {
                buf.append(text.charAt(i));
                i++;
            }
        }
        addText(buf, open.peek());
    }

    /** Closes the innermost open element of the marker's kind, or opens a new one. */
    private static void toggle(String marker, Deque<Element> open) {
        Class<? extends Element> kind = marker.equals("**") ? Bold.class : marker.equals("//") ? Italic.class : Underline.class;
        java.util.List<Element> stack = new ArrayList<>(open);
        for (int k = 0; k < stack.size() - 1; k++) {
            if (kind.isInstance(stack.get(k))) {
                for (int pop = 0; pop <= k; pop++) {
                    open.pop();
                }
                return;
            }
        }
        Element element = marker.equals("**") ? new Bold() : marker.equals("//") ? new Italic() : new Underline();
        open.peek().add(element);
        open.push(element);
    }

    private static void addText(StringBuilder buf, Element target) {
        if (buf.length() > 0) {
            target.add(new Text(buf.toString()));
            buf.setLength(0);
        }
    }
}
