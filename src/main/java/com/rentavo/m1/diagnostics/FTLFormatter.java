/*
 * Re-indents FreeMarker template source line by line according to how FTL directives, macro calls
 * and directive comments nest, and can run from the command line or from inside a template through
 * the formatString hash entry. formatStream hands each line to nextLine, a character state machine
 * over a stack of Phase objects. startElement pushes a phase when a tag begins, parseProps decides
 * at '>' or "/>" whether the tag closes at once using the tagFeature rules, and endingElement plus
 * endElement pop phases when a closer ends. The phase stack, endingTag and the two counters
 * currentLineIndent and nextLineIndent carry over from line to line, so each new input needs that
 * state reset or a fresh instance. Only a continuation line of a multi-line start tag, or a line
 * whose first tag follows nothing but whitespace, gets new leading whitespace; every other line is
 * written as read.
 */
package com.rentavo.m1.diagnostics;

import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * Acts as a FreeMarker hash with a single usable key, so a template given an instance can call
 * formatString(text, optionsHash) on it.
 */
public class FTLFormatter implements TemplateHashModel {
    /**
     * Any name other than "formatString" yields null, which FreeMarker treats as an undefined key.
     */
    @Override
    public TemplateModel get(String name) throws TemplateModelException {
        if (name.equals("formatString")) {
            return new TemplateMethodModelEx() {
                @Override
                public Object exec(List params) throws TemplateModelException {
                    // Both the template text and an options hash are required; any parameters
                    // after the second are ignored.
                    if (params.size() < 2) {
                        throw new TemplateModelException("format method needs  2 paramerters(ftlstring,option) ");
                    }
                    String ftlString = params.get(0).toString();
                    Object opt = params.get(1);
                    // Option values are flattened to strings here; setOptionValue later turns
                    // typed escapes such as "\\t" in indentString or lineSeparator into real
                    // control characters.
                    HashMap<String, String> m = new HashMap<>();
                    if (opt instanceof TemplateHashModelEx) {
                        TemplateHashModelEx hashModel = (TemplateHashModelEx) opt;
                        TemplateModelIterator iter = hashModel.keys().iterator();
                        while (iter.hasNext()) {
                            String key = iter.next().toString();
                            String v = hashModel.get(key).toString();
                            m.put(key, v);
                        }
                        try {
                            // A fresh formatter per call keeps the phase stack and indent counters
                            // from leaking between calls; keys that formatStream and indentString
                            // never read are stored but change nothing.
                            FTLFormatter ff = new FTLFormatter();
                            for (String key : m.keySet()) {
                                String v = m.get(key);
                                ff.setOptionValue(key, v);
                            }
                            return ff.formatString(ftlString);
                        } catch (Exception e) {
                            throw new TemplateModelException(e);
                        }
                    } else {
                        // A non-hash second argument, such as a plain string, is rejected with its
                        // value in the message.
                        throw new TemplateModelException("format method ( 2nd parameter must be a Hash )" + opt);
                    }

                }
            };
        }
        return null;
    }

    /**
     * Reports non-empty unconditionally, since formatString is always offered.
     */
    @Override
    public boolean isEmpty() throws TemplateModelException {
        return false;
    }

    /**
     * 단계 정보
     */
    public static class Phase {
        /**
         * Lifecycle of a tag on the phase stack: Opening while its start-tag properties are read,
         * Opened once its '>' is seen and the body follows, Ending after a closer name until its
         * '>', Ended when endElement handles it. The root phase starts Opened so nextLine looks
         * for tags straight away.
         */
        enum State {
            Opening,
            Opened,
            Ending,
            Ended
        }
        /**
         * Each Phase is one open tag; tag holds only its leading token, such as "<#if", "<@" or
         * "<#--", which is the key for tagFeature and for matching closers.
         */
        public String tag = "";
        /**
         * Quotes, brackets and nested comments still open inside the start tag, which may run
         * across several lines.
         */
        public Expr exprs = new Expr();
        /**
         * Line on which the tag started; nextLine and startElement compare it with the current
         * line to tell same-line cases from multi-line ones.
         */
        public int lineNumber = 0;
        /**
         * currentLineIndent when the tag started; endElement restores the counters from it so the
         * closer lines up with its opener.
         */
        public int indent = 0;
        public State state = State.Opened;
        /**
         * Property text of the start tag with each string literal replaced by "_STR_"; e.g.
         * <#assign x="a>b"> collects " x=_STR_", so quoted text never affects the closeIfPropIs
         * test.
         */
        public StringBuilder propString = new StringBuilder();

        @Override
        public String toString() {
            return "Phase{" +
                    "tag='" + tag + '\'' +
                    ", indent='" + indent + '\'' +
                    ", state=" + state +
                    ", propString='" + propString + '\'' +
                    ", exprs=" + exprs +
                    ", lineNumber=" + lineNumber +
                    '}';
        }
        /**
         * Compact form for debug log lines, showing only the fields that matter in the given
         * state.
         */
        public String toString(State state) {
            switch (state) {
                case Opening:
                case Ending:
                case Ended:
                    return "Phase{" +
                            "tag='" + tag + '\'' +
                            ", indent='" + indent + '\'' +
                            '}';
                case Opened:
                    return "Phase{" +
                            "tag='" + tag + '\'' +
                            ", propString='" + propString + '\'' +
                            '}';
                default:
                    return toString();
            }
        }
        /**
         * Two parallel stacks: item holds the opening symbol and pair the symbol that ends it,
         * e.g. "(" with ")", a quote with itself, or char 27 with itself for a comment inside an
         * expression; push and pop keep both the same height.
         */
        static class Expr {
            private final Stack<String> item = new Stack<>();
            private final Stack<String> pair = new Stack<>();

            public void push(String item, String pair) {
                this.item.push(item);
                this.pair.push(pair);
            }
            public void pop() {
                item.pop();
                pair.pop();
            }
            /**
             * Like Stack.peek this throws EmptyStackException when empty, so callers test
             * emptyItem first.
             */
            public String peekItem() {
                return item.peek();
            }
            public boolean emptyItem() { return item.empty(); }

            public String peekPair() {
                return pair.peek();
            }
            public boolean emptyPair() {
                return pair.empty();
            }

            @Override
            public String toString() {
                return "Expr{" +
                        "item=" + item +
                        ", pair=" + pair +
                        '}';
            }
        }
    }

    /**
     * 라인 정보
     */
    public static class LineState{
        /**
         * Per-line scratch data for one nextLine call; formatStream builds a new one for every
         * input line.
         */
        public String line; // 라인 문자열
        public int lineNumber; // 라인 번호
        /**
         * lineIndent and formattedLine stay null unless nextLine re-indents the line, in which
         * case formatStream writes them instead of the original text.
         */
        public String lineIndent; // 해당 라인 인덴트 문자열
        /**
         * Positions of tag starts and closers found on this line, in scan order; only the first
         * entry decides whether the line is re-indented.
         */
        protected Stack<IndentInfo> indentInfos = new Stack<>();
        public String formattedLine;  // 포매팅 결과

        static class IndentInfo {
            public boolean isOpen;
            public int elementIndex;
        }
    }
    /**
     * Per-tag rules: closeIfPropIs, when it matches the whole property text at '>', makes the tag
     * close at once with no body; outdentIfAncestorIs, when it matches an open ancestor's tag,
     * moves the tag back one level like an else branch. A null pattern disables that rule.
     */
    public static class TagFeature {
        public Pattern closeIfPropIs;
        public Pattern outdentIfAncestorIs;

        public TagFeature(){
            this(null, null);
        }
        public TagFeature(String closeIfPropIs){
            this(closeIfPropIs,null);
        }

        public TagFeature(String closeIfPropIs, String outdentIfAncestorIs) {
            // Patterns are compiled once here and applied later with matches(), so each must cover
            // the entire text.
            this.closeIfPropIs = closeIfPropIs != null ? Pattern.compile(closeIfPropIs) : null;
            this.outdentIfAncestorIs = outdentIfAncestorIs != null ? Pattern.compile(outdentIfAncestorIs) : null;
        }
    }

    /**
     * 태그 정보
     * <xxx 로 시작되는 태그의 특성 정의
     */
    public static final HashMap<String, TagFeature> tagFeature = new HashMap<String, TagFeature>() {{
        // Keys are the leading tokens nextLine extracts. A tag missing from this map, or having no
        // closeIfPropIs, opens a block lasting until its closer; "<#assign" with ".*=.*" closes at
        // '>' only when the properties contain '=', so <#assign x=1> is one line while <#assign x>
        // captures a body until </#assign>.
        put("<#assign", new TagFeature(".*=.*"));
        put("<#attempt", new TagFeature());
        put("<#recover", new TagFeature(null, "<#attempt"));
        put("<#autoesc", new TagFeature());
        put("<#compress", new TagFeature());
        put("<#escape", new TagFeature());
        put("<#noescape", new TagFeature());
        put("<#flush", new TagFeature(".*"));
        put("<#ftl", new TagFeature(".*"));
        put("<#function", new TagFeature());
        put("<#return", new TagFeature(".*"));
        put("<#global", new TagFeature(".*=.*"));
        put("<#if", new TagFeature());
        // Branch tags such as elseif, else and recover pull their own line back to the level of
        // the matched ancestor.
        put("<#elseif", new TagFeature(null, "<#if"));
        put("<#else", new TagFeature(null, "(<#if|<#list)"));
        put("<#import", new TagFeature(".*"));
        put("<#include", new TagFeature(".*"));
        put("<#list", new TagFeature());
        put("<#items", new TagFeature());
        put("<#sep", new TagFeature(".*"));
        put("<#break", new TagFeature(".*"));
        put("<#continue", new TagFeature(".*"));
        put("<#local", new TagFeature(".*=.*"));
        put("<#macro", new TagFeature());
        put("<#nested", new TagFeature(".*"));
        put("<#noautoesc", new TagFeature());
        put("<#noparse", new TagFeature());
        put("<#nt", new TagFeature(".*"));
        put("<#outputformat", new TagFeature());
        put("<#setting", new TagFeature(".*"));
        put("<#stop", new TagFeature(".*"));
        put("<#switch", new TagFeature());
        // The first case in a switch finds no case ancestor and keeps its level; each later case
        // finds the earlier one still open and lines up with it, so all cases share one level
        // inside the switch.
        put("<#case", new TagFeature(null, "(<#case|<#default)"));
        put("<#default", new TagFeature(null, "(<#case|<#default)"));
        put("<#t", new TagFeature(".*"));
        put("<#lt", new TagFeature(".*"));
        put("<#rt", new TagFeature(".*"));
        put("<#visit", new TagFeature(".*"));
        put("<#recurse", new TagFeature(".*"));
        put("<#fallback", new TagFeature(".*"));
        // Every macro call shares the single key "<@", because the macro name is never split off.
        put("<@", new TagFeature());
    }};

    /**
     * 옵션 값 저장소
     */
    private final HashMap<String, Object> options = new HashMap<>();

    /**
     * 단계 컨테이너( <xxx ... > start element, </xxx> end element )
     */
    private final Stack<Phase> phases = new Stack<>();

    /**
     * 특정 attr 속성 delimiter 체크 배열
     */
    private final boolean[] attrDelims = new boolean[255];
    /**
     * Closer awaiting endElement, e.g. "</#if", "</@" or "--" for a comment; set by endingElement
     * or parseProps and reset to null by endElement.
     */
    private String endingTag = null;

    /**
     * 속성 표현식 처리를 위한 패턴
     */
    private final Pattern expressionPattern = Pattern.compile("[(\\[{]");
    private final Pattern quotePattern = Pattern.compile("[\"']");

    /**
     * 디버그 모드 - 디버그 정보 출력 유무
     */
    public boolean debugMode = false;

    /**
     * 현재 라인 인덴트 수
     */
    public int nextLineIndent = 0;
    /**
     * nextLineIndent is the level the next line starts at; currentLineIndent is the level for the
     * line being scanned, copied from nextLineIndent when nextLine starts and lowered during the
     * line by branch tags and closers. Both count repeats of indentString.
     */
    public int currentLineIndent = 0;

    /**
     * FTLFormatter 생성자
     */
    public FTLFormatter() {
        // Defaults: a tab indent, CR LF separator, and the platform charset for stream I/O.
        this.options.put("indentString", "\t");
        this.options.put("lineSeparator", "\r\n");
        this.options.put("streamCharset", Charset.defaultCharset().name());
        this.options.put("defaultCharset", Charset.defaultCharset().name());

        // endElement never pops this root, so phases.peek() always has a phase and the search for
        // a matching start tag stops here.
        this.phases.push(new Phase()); // push root

        // attrDelims flags the characters that need special handling while start-tag properties
        // are read: quotes, brackets, slash and angle brackets.
        String delims = "'\"([{}])/><";
        Arrays.fill(attrDelims,false);
        for(int i = 0; i < delims.length(); i++) { attrDelims[(int)delims.charAt(i)] = true; }
    }

    /**
     * 옵션값 설정
     * @param key
     * @param value
     */
    public void setOptionValue(String key, Object value) {
        // From the command line "-tab \"\\t\"" arrives as a backslash plus t; for these two keys
        // such two-character escapes become real tab, CR and LF. Other values are stored as given.
        if (key.equals("lineSeparator") || key.equals("indentString")) {
            value = value.toString().replace("\\r", "\r");
            value = value.toString().replace("\\n", "\n");
            value = value.toString().replace("\\t", "\t");
        }
        options.put(key, value);
    }

    /**
     * options 으로 반환
     * @return 옵션 값들
     */
    public HashMap<String, Object> getOptions() {
        // Returns the live map, so changes made by a caller affect this formatter.
        return this.options;
    }

    /**
     * 옵션 값 반환
     * @param key
     * @param defaultValue
     * @return
     */
    public Object getOptionValue(String key, Object defaultValue) {
        // The default applies only when the key is absent; a stored value is returned as is.
        if (getOptions().containsKey(key)) return getOptions().get(key);
        return defaultValue;
    }

    /**
     * 옵션 값 반환
     * @param key
     * @param defaultString
     * @return
     */
    public String getOptionString(String key, String defaultString) {
        // Stored values need not be strings, e.g. the Boolean stored under "r", hence toString.
        Object value = getOptionValue(key, defaultString);
        return value.toString();
    }

    /**
     * 옵션 설정값 출력
     */
    public void printOptions() {
        // Control characters are turned back into escapes so the indent and separator are visible;
        // output goes to stderr.
        for(String key : getOptions().keySet()) {
            String value = getOptions().get(key).toString();
            value = value.replace("\r", "\\r");
            value = value.replace("\n", "\\n");
            value = value.replace("\t", "\\t");
            System.err.printf("%s = %s%n", key, value);
        }
    }

    /**
     * 명령줄에서 실행시 동작
     * @param args
     */
    public int runCommandLine(String[] args) {
        // Returns 0 after -help; otherwise the code of the last formatStream call, which is 0 on
        // success, or -1 after an I/O error or when no file was formatted. Some errors end the JVM
        // through System.exit instead.
        int errCode = -1;
        String nextValueKey = null;
        // A value-taking option sets nextValueKey and the next argument is stored under it even if
        // it begins with '-'. Any unknown "-x" takes the next argument as option "x", which is how
        // "-o out.ftl" becomes o=out.ftl. Only the first bare argument is kept as fileName.
        for (String arg : args) {
            if (nextValueKey != null) {
                setOptionValue(nextValueKey, arg);
                nextValueKey = null;
            } else if (arg.startsWith("-")) {
                if (arg.equals("-encoding")) {
                    nextValueKey = "streamCharset";
                } else if (arg.equals("-help")) {
                    // Usage text goes to stdout and the method returns at once, ignoring any later
                    // arguments.
                    System.out.println("FTLFormatter v0.2021.05.28");
                    System.out.printf("current encoding: %s%n", Charset.defaultCharset().name());
                    System.out.println("java -cp . com.rentavo.m1.diagnostics.FTLFormatter [options] [fileName]");
                    System.out.println("fileName");
                    System.out.println("\t처리할 파일명 or 디렉토리명");
                    System.out.println("Options:");
                    System.out.println("\t-encoding {charset} {파일 또는 표준입력의 charset(UTF-8, EUC-KR ...)}");
                    System.out.println("\t\t입출력 파일/스트림의 인코딩");
                    System.out.println("\t-tab {indent 문자}");
                    System.out.println("\t\tindent 문자열 지정 (공백, \\t ..) default: \\t");
                    System.out.println("\t-ln {개행문자}");
                    System.out.println("\t\t개행 문자열 지정 (\\r, \\n ..) default: \\r\\n");
                    System.out.println("\t-r");
                    System.out.println("\t\t하위 디렉토리까지 모두 처리");
                    System.out.println("\t-o {출력 파일 / 출력 디렉토리}");
                    System.out.println("\t\tstdout 대신 파일로 출력");
                    System.out.println("\t-debug");
                    System.out.println();
                    System.out.println("options ex)");
                    System.out.println("	-encoding euc-kr -r config -o indent -ln \"\\r\\n\" -tab \"\\t\"");
                    System.out.println("	-encoding euc-kr test.ftl -o out.ftl");
                    System.out.println("	-encoding euc-kr test.ftl | wc -ln");
                    return 0;
                } else if (arg.equals("-debug")){
                    debugMode = true;
                } else {
                    if (arg.equals("-r")) {
                        setOptionValue("r", true);
                    } else if (arg.equals("-ln")) {
                        nextValueKey = "lineSeparator";
                    } else if (arg.equals("-tab")) {
                        nextValueKey = "indentString";
                    } else {
                        nextValueKey = arg.substring(1);
                    }
                }
            } else {
                if (!getOptions().containsKey("fileName")) setOptionValue("fileName", arg);
            }
        }

        String inputFileName = null;
        ArrayList<File> fileList = null;
        // A directory name switches to batch mode with a collected fileList; a plain file name, or
        // none at all for stdin, stays in single mode.
        if (getOptions().containsKey("fileName")) {
            String fileName = getOptions().get("fileName").toString();
            File f = new File(fileName);
            if (f.isDirectory() == true) {
                fileList = new ArrayList<>();
                getFiles(fileName, getOptionValue("r", Boolean.FALSE).equals(Boolean.TRUE), fileList);
            }
            inputFileName = fileName;
        }

        String outputDirPrefix = "./";
        String outputFileName = null;
        // In batch mode -o names the output root directory; in single mode it names the output
        // file.
        if (getOptions().containsKey("o")) {
            String fileName = getOptions().get("o").toString();
            if (fileList != null) {
                outputDirPrefix = fileName;
            } else {
                outputFileName = fileName;
            }
        } else {
            // Batch mode has no stdout fallback, so it stops here when -o is absent.
            if (fileList != null) {
                System.err.println("[ERROR] -o 옵션 필요.");
                System.exit(-1);
            }
        }
        // The listing and the progress line go to stderr, so stdout carries the formatted text alone.
        printOptions();

        if (fileList == null) {
            File f = inputFileName != null ? new File(inputFileName) : null;
            File of = outputFileName != null ? new File(outputFileName) : null;
            // A given path that is missing or not a regular file stops the run.
            if (f != null && (!f.exists() || !f.isFile())) {
                System.err.printf("[ERROR] %s file not found or is not file.\n", inputFileName);
                System.exit(-1);
            }
            // Writing to the input path would empty it before it is read, since FileOutputStream
            // truncates an existing file when opened.
            if (f != null && of != null && f.getAbsolutePath().equals(of.getAbsolutePath())) {
                System.err.println("[ERROR] The same file name cannot be used.");
                System.exit(-1);
            }
            if (of != null) {
                try {
                    // createNewFile only makes sure the file exists; an existing file is kept here
                    // and truncated later when opened for writing.
                    of.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    System.err.printf("[ERROR] %s file can not create.\n", outputFileName);
                    System.exit(-1);
                }
            }
            InputStream in = System.in;
            OutputStream out = System.out;
            try {
                if (f != null) in = new FileInputStream(f);
                if (of != null) out = new FileOutputStream(of);
                System.err.printf("%s -> %s ...\n", inputFileName != null ? inputFileName : "stdin", outputFileName != null ? outputFileName : "stdout");
                errCode = formatStream(in, out);
            } catch (IOException e) {
                e.printStackTrace();
                errCode = -1;
            } finally {
                // Only file streams opened in this block are closed here; standard streams are not
                // closed by it.
                if (in instanceof FileInputStream) {
                    try {
                        in.close();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out instanceof FileOutputStream) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            for (File f : fileList) {
                // Only files ending in .ftl, in any letter case, are formatted; others are
                // skipped.
                if (!f.getPath().toLowerCase().endsWith(".ftl")) continue;
                File rf = new File(inputFileName);
                String fpath = f.getPath();
                // Strips the input directory prefix so the tree is mirrored under the output root,
                // e.g. input "config" with file "config/a/b.ftl" and -o indent gives
                // "indent/a/b.ftl".
                if (f.getPath().indexOf(rf.getPath()) == 0) fpath = fpath.substring(rf.getPath().length());
                String newOutputFileName = new File(outputDirPrefix, fpath).toString();
                File of = new File(newOutputFileName);
                File odir = new File(of.getParent());
                // Creates missing output subdirectories before the file itself.
                if (!odir.exists()) odir.mkdirs();
                try {
                    of.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    System.err.printf("[ERROR] %s file can not create.\n", of.getPath());
                    continue;
                }

                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(f);
                    out = new FileOutputStream(of);
                    // The progress line goes to stdout here, as all formatted text goes to files
                    // in batch mode.
                    System.out.printf("%s -> %s ...\n", f.getPath(), of.getPath());
                    // Tags left open at the end of one file would otherwise shift the next file's
                    // indentation, so the phase stack, endingTag and both counters start over for
                    // each file.
                    phases.clear();
                    phases.push(new Phase()); // push root
                    endingTag = null;
                    nextLineIndent = 0;
                    currentLineIndent = 0;
                    errCode = formatStream(in, out);
                } catch (IOException e) {
                    e.printStackTrace();
                    errCode = -1;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return errCode;
    }

    /**
     * 디렉토리에서 파일 목록을 얻어낸다
     * @param path 대상 경로
     * @param recursive 하위 디렉토리까지 재귀적으로 수행할지 여부
     * @param files 결과 파일 목록
     */
    private void getFiles(String path, boolean recursive, ArrayList<File> files) {
        // Fills files with regular files under path, descending into subdirectories only when
        // recursive; a path that is not a directory is added as itself. Order follows
        // File.listFiles and is not sorted, and any exception is printed, leaving the list as far
        // as it got.
        try {
            File dir = new File(path);
            if (dir.isDirectory()) {
                File[] list = dir.listFiles();
                if (list != null) {
                    for (File f : list) {
                        if (f.isDirectory() && recursive) {
                            getFiles(f.getPath(), true, files);
                        } else if (f.isFile()) {
                            files.add(f);
                        }
                    }
                }
            } else {
                files.add(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads lines with a Scanner in streamCharset, so CR, LF and CR LF endings are recognised and
     * dropped, then writes each line followed by lineSeparator; input without a final break still
     * gets one, and empty input gives empty output. Returns 0; write failures surface as
     * IOException.
     */
    public int formatStream(InputStream in, OutputStream out) throws IOException {
        String inoutCharset = getOptionString("streamCharset", "UTF-8");
        byte[] bsLineSeparator = getOptionString("lineSeparator", "\r\n").getBytes(inoutCharset);
        int lineNumber = 1;
        Scanner s = new Scanner(in, inoutCharset);
        while (s.hasNextLine()) {
            LineState lineState = new LineState();
            lineState.line = s.nextLine();
            lineState.lineNumber = lineNumber;
            // nextLine updates the shared phase stack and counters and may fill lineIndent and
            // formattedLine.
            nextLine(lineState);
            if (lineState.lineIndent != null) {
                byte[] bsIndent = lineState.lineIndent.getBytes(inoutCharset);
                out.write(bsIndent);
            }
            String formattedLine = lineState.formattedLine != null ? lineState.formattedLine : lineState.line;
            byte[] bs = formattedLine.getBytes(inoutCharset);
            out.write(bs);
            out.write(bsLineSeparator);
            lineNumber++;
        }
        // Closing the Scanner also closes the input stream it wraps.
        s.close();
        return 0;
    }

    /**
     * Encodes the string and decodes the result with the platform default charset while
     * formatStream uses streamCharset, so the two are expected to agree, as they do with the
     * constructor's defaults.
     */
    public String formatString(String inString) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(inString.getBytes());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        formatStream(bais, baos);
        return baos.toString();
    }

    /**
     * 다음 line text 의 분석등 처리
     *
     * @param lineState 다음 라인의 정보
     */
    public void nextLine(LineState lineState) {
        // Starts from the level the previous line left; tags on this line may lower
        // currentLineIndent before the indent is applied, while nextLineIndent carries openings
        // forward.
        currentLineIndent = nextLineIndent;
        dlogfn("[%d] currentLineIndent: %d for line starting", lineState.lineNumber, currentLineIndent);
        // Set when this line continues a start tag begun on an earlier line, inside an open (, [
        // or { or inside a directive comment; such a line is re-indented as a whole.
        boolean propStateStarting = false;
        String line = lineState.line;
        int length = line.length();

        for (int i = 0; i < length; i++) {
            // Re-read on every pass because startElement and endElement push and pop phases in the
            // middle of the line.
            Phase ph = phases.peek();
            // Tested only at i == 0, before any character of this line has changed the state, so
            // it sees exactly what the previous line left open.
            if (
                i == 0 &&
                ph.state == Phase.State.Opening &&
                ph.lineNumber != lineState.lineNumber && (
                    (ph.exprs.emptyItem() == false && ph.exprs.peekItem().matches("[(\\[{]")) || // ... xxx( with attrs in multi lines
                    ph.tag.equals("<#--")
                )
            ) {
                propStateStarting = true;
            }
            switch (ph.state) {
                case Opening: {
                    if (!ph.exprs.emptyItem()) {
                        // Resumes a string literal: characters are skipped, not collected, until
                        // the matching quote; a character after a backslash is skipped without
                        // being tested, so an escaped quote does not end the string.
                        if (ph.exprs.peekItem().matches("[\"']")) { // if in string expression
                            // The placeholder "_STR_" was appended just before the quote was
                            // pushed, so prevChar starts as '_' and the first character is never
                            // taken as escaped.
                            char prevChar = lastChar(ph.propString, ' ');
                            char pairChar = ph.exprs.peekPair().charAt(0);
                            while (i < length) {
                                char c = line.charAt(i);
                                if (prevChar == '\\') { // string escape check
                                    i++; prevChar = ' ';
                                } else {
                                    if (c == pairChar) {
                                        ph.exprs.pop(); i++;
                                        break;
                                    }
                                    prevChar = c; i++;
                                }
                            }
                        } else if (ph.exprs.peekItem().charAt(0) == 27) { // if in comment
                            int endTypeIndex = line.indexOf("-->", i);
                            if (endTypeIndex >= 0) {
                                i = endTypeIndex + 3;
                                ph.exprs.pop();
                            }
                        } else if (ph.exprs.peekItem().matches("[(\\[{]")) { // if in [ or ( { expression
                            char pairChar = ph.exprs.peekPair().charAt(0);
                            char c = line.charAt(i);
                            // A matching closer ends the innermost bracket; continue lets the for
                            // loop step past it and dispatch again.
                            if (c == pairChar) {
                                ph.propString.append(c);
                                ph.exprs.pop();
                                continue;
                            }
                        }
                    } else {
                        // A directive comment is skipped up to "-->", which ends it through
                        // endElement and restores the level; i is set so the loop's i++ lands just
                        // past "-->".
                        if (ph.tag.equals("<#--")) {
                            int endTypeIndex = line.indexOf("-->", i);
                            if (endTypeIndex >= 0) {
                                endingTag = "--";
                                i = endTypeIndex + endElement("-->", lineState, true) - 1;
                                continue;
                            } else {
                                // Without "-->" the comment stays open and nothing after it on
                                // this line is read as a tag.
                                break;
                            }
                        }
                    }

                    // Reads start-tag properties; each branch that changes exprs or the phase
                    // state breaks out so the outer loop dispatches again from the next character.
                    for (; i < length; i++) {
                       char c = line.charAt(i);
                        if (c < attrDelims.length && attrDelims[(int)c]) {
                            if (c == '\'' || c == '"') {
                                // String content is replaced by this placeholder, so quotes and
                                // '>' inside literals never end the tag or feed closeIfPropIs.
                                ph.propString.append("_STR_");
                                ph.exprs.push(String.format("%c", c), String.format("%c", c));
                                break;
                            } else if (c == '(' || c == '[' || c == '{') {
                                ph.propString.append(c);
                                ph.exprs.push(
                                    String.format("%c", c),
                                    String.format("%c", decode(c, '(' , ')', '[', ']', '{', '}'))
                                );
                                break;
                            } else if (!ph.exprs.emptyItem() && (c == ')' || c == ']' || c == '}')) {
                                ph.propString.append(c);
                                ph.exprs.pop();
                            } else if (!ph.exprs.emptyItem() && ph.exprs.peekItem().matches("[(\\[{]")) {
                                if (c == '<' && line.startsWith("<#--", i) == true) { // in comment type 2
                                    ph.exprs.push(String.format("%c",27), String.format("%c",27));
                                    i+=3;
                                    break;
                                }
                                ph.propString.append(c); // now in expression {(["

                            } else {
                                // At top level "/>" or '>' finishes the start tag; parseProps
                                // returns the symbol length and i is set so the outer i++ lands
                                // after it, e.g. '>' at 10 gives length 1 and the next read at 11.
                                if (c == '/' && line.startsWith("/>", i) == true) {
                                    i += parseProps("/>", lineState) - 1;
                                    break;
                                } else if (c == '>') {
                                    i += parseProps(">", lineState) - 1;
                                    break;
                                } else {
                                    ph.propString.append(c);
                                }
                            }
                        } else {
                            ph.propString.append(c);
                        }
                    }
                }
                break;
                case Ending: {
                    // A closer name was seen; everything up to its '>' is ignored, and that '>'
                    // ends the phase as a block closer, not a self-close.
                    for(; i < length; i++) {
                        char c = line.charAt(i);
                        if (c == '>') {
                            i += endElement(">", lineState, false) - 1;
                            break;
                        }
                    }
                }
                break;
                case Opened:
                case Ended: { // start element 체크
                    // In body text only '<' can begin a tag; plain HTML tags match none of the
                    // branches below and are passed over by the loop's i++.
                    int elementIndex = line.indexOf("<", i);
                    if (elementIndex == -1) {
                        i = length;
                    } else {
                        i = elementIndex;
                        // Comments are tested before "<#" because they share that prefix.
                        if (line.startsWith("<#--", i)) {
                            i += startElement("<#--", lineState, i) - 1;
                        } else if (line.startsWith("<#", i)) {
                            // The tag name runs up to whitespace, '/' or '>', e.g. "<#else/>"
                            // gives "<#else".
                            String[] words = line.substring(i).split("[\\s/>]+", 2);
                            if (words.length > 0) {
                                i += startElement(words[0], lineState, i) - 1;
                            }
                        } else if (line.startsWith("<@", i)) {
                            // Every macro call uses "<@" as its tag, the macro name becoming
                            // property text.
                            i += startElement("<@", lineState, i) - 1;
                        } else if (line.startsWith("</#", i)) {
                            // Closer names stop at whitespace or '>', e.g. "</#list>" gives
                            // "</#list".
                            String[] words = line.substring(i).split("[\\s>]+", 2);
                            if (words.length > 0) {
                                i += endingElement(words[0], lineState, i) - 1;
                            }
                        } else if (line.startsWith("</@", i)) {
                            i += endingElement("</@", lineState, i) - 1;
                        }
                    }
                }
                break;
            }
        }

        // Re-indenting replaces the line's leading whitespace with currentLineIndent copies of
        // indentString.
        int firstIndentElementIndex = -1;
        if (propStateStarting) {
            // Splitting at the first non-space character leaves the leading whitespace in
            // indents[0], e.g. "    b)>" gives length 4.
            String[] indents = line.split("[^\\s]", 2);
            if (indents.length >= 1) {
                firstIndentElementIndex = indents[0].length();
                lineState.lineIndent = indentString(currentLineIndent);
                lineState.formattedLine = lineState.line.substring(firstIndentElementIndex);
            }
        } else {
            // Otherwise a line is re-indented only when its first recorded tag follows nothing but
            // whitespace: "  <#if x>" qualifies, "text <#if x>" does not, and a line with no tag
            // keeps its original indentation.
            if (lineState.indentInfos.size() > 0) {
                LineState.IndentInfo ii = lineState.indentInfos.firstElement();
                firstIndentElementIndex = ii.elementIndex;
                String[] indents = line.substring(0, firstIndentElementIndex).split("[^\\s]", 2);
                // One piece as long as the whole prefix means the prefix held no non-space
                // character; an empty prefix at index 0 also passes.
                if (indents.length == 1 && indents[0].length() == firstIndentElementIndex) {
                    lineState.lineIndent = indentString(currentLineIndent);
                    lineState.formattedLine = lineState.line.substring(firstIndentElementIndex);
                }
            }
        }

        dlogfn("[%d] indentCount: %d, firstIndentElementIndex: %d",
            lineState.lineNumber, currentLineIndent, firstIndentElementIndex);
    }

    /**
     * 인덴트 출력
     *
     * @param count 인덴트 자릿수
     */
    private String indentString(int count) {
        // Builds count copies of the indentString option; zero or a negative count gives an empty
        // string.
        StringBuilder indents = new StringBuilder();
        String indentString = getOptionString("indentString","\t");
        for (int i = 0; i < count; i++) {
            indents.append( indentString  );
        }
        return indents.toString();
    }

    /**
     * 태그 시작
     *
     * @param elementName 태그 이름
     * @return 읽어 온 문자열 길이
     */
    private int startElement(String elementName, LineState lineState, int elementIndex) {
        // <#if or <#list or <#attempt or <#recover then outdent indent for ancestor outdentAncestor()
        if (tagFeature.containsKey(elementName)) {
            // For branch tags, looks down the stack, root excluded, for the nearest open ancestor
            // matching outdentIfAncestorIs. When found, the next level drops by one so the
            // increment below leaves it unchanged, and this line drops too if that ancestor began
            // on an earlier line. E.g. after "<#if a>" at level 0, a later "<#else>" starts at 1,
            // is written at 0, and its body stays at 1.
            TagFeature tf = tagFeature.get(elementName);
            if (tf.outdentIfAncestorIs != null) {
                for (int i = phases.size() - 1; i > 0; i--) {
                    Phase ph = phases.get(i);
                    boolean outdent = tf.outdentIfAncestorIs.matcher(ph.tag).matches();
                    if (outdent) {
                        if (lineState.lineNumber != ph.lineNumber) {
                            currentLineIndent--;   dlogfn("[%d] currentLineIndent: %d for outdentAncestor", lineState.lineNumber, currentLineIndent);
                        }
                        nextLineIndent--;   dlogfn("[%d] nextLineIndent: %d for outdentAncestor", lineState.lineNumber, nextLineIndent);
                        break;
                    }
                }
            }
        }
        LineState.IndentInfo ii = new LineState.IndentInfo();
        ii.isOpen = true; ii.elementIndex = elementIndex;
        // Records where the tag starts so nextLine can decide whether this line is re-indented.
        lineState.indentInfos.push(ii);

        // Every start tag opens a level; a tag that closes at once gives it back in endElement.
        nextLineIndent++; dlogfn("[%d] nextLineIndent: %d for startElement", lineState.lineNumber, nextLineIndent);
        Phase phNew = new Phase();
        phNew.tag = elementName;
        phNew.lineNumber = lineState.lineNumber;
        // Stores the level after any outdent, so the matching closer returns to it.
        phNew.indent = currentLineIndent;
        phNew.state = Phase.State.Opening;
        phases.push(phNew);

        dlogfn("[%d,%d] startElement %s", lineState.lineNumber, elementIndex, phNew.toString(phNew.state));
        // The caller adds this length minus one so its i++ resumes right after the tag name.
        return elementName.length();
    }

    /**
     * 속성 해석
     *
     * @return 읽어 온 문자열 길이
     */
    private int parseProps(String closingSymbol, LineState lineState) {
        // Called at the '>' or "/>" of a start tag; the phase becomes Opened and stays so unless
        // the tag closes at once.
        Phase ph = phases.peek();
        // "/>" always closes; '>' closes only when the tag's closeIfPropIs matches all of
        // propString, e.g. any "<#include", or "<#assign" with an '='.
        boolean closeTag = true;
        ph.state = Phase.State.Opened;
        if (closingSymbol.equals(">")) {
            closeTag = false;
            if (tagFeature.containsKey(ph.tag)) {
                TagFeature tf = tagFeature.get(ph.tag);
                if (tf.closeIfPropIs != null) {
                    closeTag = tf.closeIfPropIs.matcher(ph.propString).matches();
                }
            }
        }
        dlogfn("\t[%d] parseProps: %s", lineState.lineNumber, ph.toString(ph.state));
        if (closeTag) {
            // Builds the closer name endElement expects, e.g. "<#assign" gives "</#assign".
            endingTag = ph.tag.replace("<", "</");
            return endElement(closingSymbol, lineState, true);
        }
        // The tag stays open as a block; only the symbol is consumed.
        return closingSymbol.length();
    }

    /**
     * 태그 끝
     *
     * @param endingTag   태그
     * @param lineState 라인 정보
     * @param elementIndex   해당 라인의 현재 문자열 index 위치
     * @return 읽어 온 문자열 길이
     */
    private int endingElement(String endingTag, LineState lineState, int elementIndex) {
        // Only marks the top phase as Ending and records the closer; the phase is popped when
        // nextLine meets the following '>' and calls endElement. The IndentInfo lets a line
        // starting with the closer be re-indented.
        this.endingTag = endingTag;
        Phase ph = phases.peek();
        ph.state = Phase.State.Ending;

        LineState.IndentInfo ii = new LineState.IndentInfo();
        ii.isOpen = false; ii.elementIndex = elementIndex;
        lineState.indentInfos.push(ii);

        return endingTag.length();
    }

    /**
     * 태그가 종료됨
     *
     * @param endingSymbol 종료 기호
     * @param lineState   라인 정보
     * @param selfEnd    <xxx /> 의 자체 종료 여부
     * @return 읽어 온 문자열 길이
     */
    private int endElement(String endingSymbol, LineState lineState, boolean selfEnd){
        // A comment just pops the top phase. Otherwise, if the top tag differs from the closer's
        // start tag, it searches downward for the nearest phase with that tag and pops everything
        // above it plus the match itself, so inner tags left open, such as an <#else>, are dropped
        // along the way; with no match nothing is popped and ok stays false.
        assert(endingTag != null);

        Phase ph = phases.peek();
        ph.state = Phase.State.Ended;

        boolean ok = false;

        if (endingTag.equals("--")) { // comment
            ok = true;
            phases.pop();
        } else {
            String startTag = endingTag.replace("/", "");
            if (startTag.equals(ph.tag) == false) {
                Phase findedItem = null;
                for(int i = phases.size() - 1; i >= 0; i--) {
                    Phase look = phases.get(i);
                    boolean finded = startTag.equals(look.tag);
                    if (finded == true) {
                        findedItem = look;
                        break;
                    }
                }
                if (findedItem != null) {
                    while (ph != findedItem) { // 재귀적으로 int 상위 태그 찾아 현재 인덴트값 정정
                        if (ph == phases.firstElement()) break; // root!
                        ph = phases.pop();
                    }
                    ok = true;
                }
            } else {
                ok = true;
                phases.pop();
            }
        }
        // The closing line goes back to the opener's level, e.g. </#if> after "<#if a>" at level 0
        // is written at level 0.
        currentLineIndent = ph.indent;
        // A self-close undoes only the single increment from startElement, e.g. <#assign x=1> at
        // level 1 takes next to 2 and back to 1; a block closer sets the next level straight from
        // the opener, which also discards increments from inner tags left open.
        if (selfEnd) {
            nextLineIndent--;
        } else {
            nextLineIndent = ph.indent;
        }
        dlogfn("[%d] currentLineIndent: %d for endElement %s", lineState.lineNumber, currentLineIndent, selfEnd ? "self" : "");
        dlogfn("[%d] nextLineIndent: %d for endElement %s", lineState.lineNumber, nextLineIndent, selfEnd ? "self" : "");
        String fullEndingTag = endingTag.replace("</", "/") + ">";
        dlogfn("[%d,%d] %s endElement %s %s",
            lineState.lineNumber,
            lineState.indentInfos.size() > 0 ? lineState.indentInfos.peek().elementIndex : -1,
            ok ? "" : "error",
            ph.tag,
            fullEndingTag
        );

        // Cleared so the next closer starts fresh.
        endingTag = null;
        // Drops the most recent IndentInfo, which for an unmatched closer is its own, so that
        // closer does not cause its line to be re-indented.
        if (!ok) {
            lineState.indentInfos.pop();
        }
        // Consumed length: 3 for "-->", 2 for "/>", 1 for '>'.
        return endingSymbol.length();
    }

    /**
     * Frame 3 is normally the code that called dlogfn (0 is getStackTrace, 1 this method, 2
     * dlogfn), so debug lines carry the source line of the log call.
     */
    public static int getLineNumber() {
        return Thread.currentThread().getStackTrace()[3].getLineNumber();
    }

    /**
     * Debug text goes to stdout, where it mixes with the formatted output when no -o file is
     * given.
     */
    private void dlogfn(String format, Object... args) {
        if (!debugMode) return;
        System.out.printf("{%d}", getLineNumber());
        System.out.printf(format, args);
        System.out.println();
    }

    /**
     * Returns defaultChar for null or empty input, otherwise the final character.
     */
    public static char lastChar(CharSequence s, char defaultChar) {
        if (s == null) {
            return defaultChar;
        }
        if (s.length() > 0) {
            return s.charAt(s.length() - 1);
        } else {
            return defaultChar;
        }
    }
    /**
     * Looks input up among key/value pairs in v; an odd trailing element is the fallback,
     * otherwise a miss gives null, as do fewer than two values. E.g. decode('{', '(', ')', '[',
     * ']', '{', '}') passes keys '(' and '[' and returns '}'.
     */
    public static <T> T decode(T input, T... v) {
        if (v == null || v.length < 2) return null;
        int vi;
        for (vi = 0; vi + 1 < v.length ; vi+=2) {
            if (input.equals(v[vi])) {
                return v[vi+1];
            }
        }
        if (vi < v.length) {
            return v[vi];
        }
        return null;
    }

    /**
     * The process exits with whatever runCommandLine returns.
     */
    public static void main(String[] args)  {
        FTLFormatter ff = new FTLFormatter();
        int errCode = ff.runCommandLine(args);
        System.exit(errCode);
    }
}
