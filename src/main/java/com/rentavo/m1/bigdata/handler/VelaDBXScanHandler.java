/*
 * Scan handler whose decisions are scripted in FreeMarker templates that VelaTemplates loads for a
 * task. init loads the session, doaccept, doresult and doresend templates plus an optional nodata
 * template, then runs session once. doScan exposes the scanned item, a rescan flag and the index
 * to the accept or result template. It then reads return, RESEND, USE_DEFAULT and RESEND_CODE back
 * from the runtime context and, when asked, runs doresend with the original request found through
 * the index. endOfData runs nodata when it is present, and each of these calls clears the shared
 * root model and runtime context before filling them.
 */
package com.rentavo.m1.bigdata.handler;

import com.rentavo.m1.bigdata.DataIndex;
import com.rentavo.m1.bigdata.Item;
import com.rentavo.m1.bigdata.QueueFile;
import com.rentavo.m1.bigdata.QueueReader;
import com.rentavo.m1.bigdata.QueueSystem;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaObjectWrapper;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.SimpleCollection;
import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VelaDBXScanHandler extends DBXScanHandler {

    /**
     * Insertion-ordered root model; its m1 entry gives templates the runtime context through which
     * they set result values.
     */
    Map mapRootModel = new LinkedHashMap();

    RuntimeContext ctxRuntime = new RuntimeContext();

    /**
     * Template output sinks: nullOut discards output and sysOut prints it, chosen on each run by
     * whether the root logger is at DEBUG.
     */
    Writer nullOut = new OutputStreamWriter(new DevNullOutput());
    Writer sysOut = new OutputStreamWriter(System.out);

    Template tmplSession = null, tmplAccept = null, tmplRslt = null, tmplResend = null, tmplNoData = null;

    /**
     * Template view of one DataIndex: as a hash it offers fields and the fetch, restore and mark
     * methods bound to this item, and as a scalar it renders as the item's toString.
     */
    class TemplateItem implements TemplateHashModel, TemplateScalarModel {
        DataIndex item = null;

        TemplateItem(DataIndex item) {
            this.item = item;
        }

        @Override
        public String toString() {
            return item.toString();
        }

        public TemplateModel get(String key) throws TemplateModelException {

            // Keys are matched exactly, and any other key returns null, which FreeMarker treats as
            // missing.
            if (key.equals("key")) {
                return new SimpleScalar(item.key());
            } else if (key.equals("trancd")) {
                // The transaction code is read from the header at the start of the item's data.
                String trcd = m1header.getFTrnCd(item.getData(), 0);
                return new SimpleScalar(trcd);
            } else if (key.equals("phnidx")) {
                return new SimpleNumber(item.getPhoneNo());
            } else if (key.equals("data")) {
                return new ByteSequence(item.getData(), 0, item.getData().length);
            } else if (key.equals("offset")) {
                return new SimpleNumber(item.getOffset());
            } else if (key.equals("fileNo")) {
                return new SimpleNumber(item.getFileNo());
            } else if (key.equals("fetch")) {
                return fetch;
            } else if (key.equals("restore")) {
                return restore;
            } else if (key.equals("mark")) {
                return mark;
            } else if (key.equals("wtime")) {
                return new SimpleNumber(item.getWtime());
            }
            return null;
        }

        /**
         * Returns a TemplateItem for the stored original of this item, or null when the index has
         * no entry for it.
         */
        TemplateMethodModelEx fetch = new TemplateMethodModelEx() {
            public Object exec(List args) throws TemplateModelException {
                DataIndex diSrc = fetchData(item);
                if (diSrc == null) {
                    return null;
                }
                return new TemplateItem(diSrc);
            }
        };

        TemplateMethodModelEx restore = new TemplateMethodModelEx() {
            public Object exec(List args) throws TemplateModelException {
                // Takes an optional reserved code as the first argument, defaulting to RS, and
                // returns the bytes rebuilt by retore.
                String rsvd = args.size() > 0 ? args.get(0).toString() : "RS";
                byte[] src = retore(item, rsvd);
                if (src == null) {
                    return null;
                }
                return new ByteSequence(src, 0, src.length);
            }
        };
        TemplateMethodModelEx mark = new TemplateMethodModelEx() {
            public Object exec(List args) throws TemplateModelException {
                // Logs this item's index through the queue reader and returns the reader's result
                // as a number.
                return new SimpleNumber(mark(item));
            }
        };

        public boolean isEmpty() throws TemplateModelException {
            return item == null;
        }

        public String getAsString() throws TemplateModelException {
            return item.toString();
        }
    }

    /**
     * Wraps DataIndex values as TemplateItem so that index keys and values carry the same fields
     * as ITEM_SCANNED; other objects get the default wrapping.
     */
    class ItemWrapper extends VelaObjectWrapper {
        @Override
        public TemplateModel wrap(Object obj) throws TemplateModelException {
            if (obj instanceof DataIndex) {
                return new TemplateItem((DataIndex) obj);
            }
            return super.wrap(obj);
        }
    }

    /**
     * Hash view of bigIndexer for templates: store and remove are method entries, and any other
     * key is looked up in the index, so index entries with those two names cannot be reached
     * through get.
     */
    class TemplateIndexer implements TemplateHashModelEx {
        public TemplateModel get(String key) throws TemplateModelException {
            if (key.equals("store")) {
                return store;
            } else if (key.equals("remove")) {
                return remove;
            }

            DataIndex di = bigIndexer.get(key);
            if (di == null) {
                return null;
            }

            return new TemplateItem(di);
        }

        public boolean isEmpty() throws TemplateModelException {
            return bigIndexer.size() == 0;
        }

        public TemplateCollectionModel keys() throws TemplateModelException {
            return new SimpleCollection(bigIndexer.keySet(), new ItemWrapper());
        }

        /**
         * Expects a TemplateItem argument, stores a copy of its DataIndex, and returns the index
         * size afterward.
         */
        TemplateMethodModelEx store = new TemplateMethodModelEx() {
            public Object exec(List args) throws TemplateModelException {
                if (args.size() < 1) {
                    return new TemplateModelException("store needs 1 parameter");
                }

                if (!(args.get(0) instanceof TemplateItem)) {
                    return new TemplateModelException("store 1st parameter must be a Item");
                }

                TemplateItem ti = (TemplateItem) args.get(0);
                DataIndex di = ti.item;
                bigIndexer.put(di.copy());
                return new SimpleNumber(bigIndexer.size());
            }
        };

        /**
         * Removes the entry matching a copy of the given item and returns the remaining index
         * size.
         */
        TemplateMethodModelEx remove = new TemplateMethodModelEx() {
            public Object exec(List args) throws TemplateModelException {
                if (args.size() < 1) {
                    return new TemplateModelException("store needs 1 parameter");
                }

                if (!(args.get(0) instanceof TemplateItem)) {
                    return new TemplateModelException("store 1st parameter must be a Item");
                }

                TemplateItem ti = (TemplateItem) args.get(0);
                DataIndex di = ti.item;
                bigIndexer.remove(di.copy());
                return new SimpleNumber(bigIndexer.size());
            }
        };

        public int size() throws TemplateModelException {
            return bigIndexer.size();
        }

        public TemplateCollectionModel values() throws TemplateModelException {
            return new SimpleCollection(bigIndexer.values(), new ItemWrapper());
        }
    }

    @Override
    public int init(String configTag, QueueReader qreader, Object container) {

        // Base init runs first because it creates props and bigIndexer, which are used below and
        // by the templates.
        int r = super.init(configTag, qreader, container);

        // The template task name comes from the velaTask property, defaulting to the config tag.
        String velaTask = this.props.getProperty("velaTask", configTag);
        VelaTemplates vtmpls = new VelaTemplates(velaTask);
        if (vtmpls.config() == false) {
            logger.fatal("템플릿 초기화에 실패했습니다.");
            return -1;
        }

        // Each required template must load; the first one missing logs a fatal message, and init
        // returns -1 without loading the rest.
        tmplSession = vtmpls.getEventTemplate("session");
        if (tmplSession == null) {
            logger.fatal(vtmpls.getAbsolutePath("session") + " 로딩 실패");
            return -1;
        }

        tmplAccept = vtmpls.getEventTemplate("doaccept");
        if (tmplAccept == null) {
            logger.fatal(vtmpls.getAbsolutePath("doaccept") + " 로딩 실패");
            return -1;
        }

        tmplRslt = vtmpls.getEventTemplate("doresult");
        if (tmplRslt == null) {
            logger.fatal(vtmpls.getAbsolutePath("doresult") + " 로딩 실패");
            return -1;
        }

        tmplResend = vtmpls.getEventTemplate("doresend");
        if (tmplResend == null) {
            logger.fatal(vtmpls.getAbsolutePath("doresend") + " 로딩 실패");
            return -1;
        }

        // nodata is optional and is loaded only when its file exists; without it, endOfData uses
        // the base file cleanup.
        File tf = new File(vtmpls.getAbsolutePath("nodata"));

        if (tf.exists()) {
            tmplNoData = vtmpls.getEventTemplate("nodata");
            if (tmplNoData == null) {
                logger.fatal(vtmpls.getAbsolutePath("nodata") + " 로딩 실패");
                return -1;
            }
        } else {
            logger.warn(tf.getPath() + " 없이 실행합니다.");
        }

        try {
            ctxRuntime.getMapStack().clear();
            mapRootModel.clear();
            mapRootModel.put("m1", ctxRuntime);
            mapRootModel.put("TASKNAME", configTag);
            // Template output goes to standard output only at DEBUG level and is discarded
            // otherwise.
            Writer wout = Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG) ? sysOut : nullOut;

            tmplSession.process(mapRootModel, wout);

            // The session template signals failure by setting return to false; if it never sets
            // return, init succeeds with the base result.
            boolean rm = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", true);
            if (rm) {
                return r;
            }

            String errmsg = RuntimeContext.getIn(ctxRuntime.getMapStack(), "errorMsg", "no-message");
            logger.error("세션초기화 " + " 처리오류:" + errmsg + " r=" + rm);
            return -1;

        } catch (TemplateException e) {
            logger.error("세션초기화 " + " 처리중 오류(스크립트).", e);
            return -1;
        } catch (IOException e) {
            logger.error("세션초기화 " + " 처리중 오류.", e);
            return -1;
        } catch (Exception e) {
            logger.error("세션초기화 " + " 처리중 오류.", e);
            return -1;
        } finally {
            // Clears template-set values in every outcome so they do not leak into the next run.
            ctxRuntime.clearStack();
        }
    }

    @Override
    public int doScan(Item item, boolean resend) {

        try {
            // The transaction code decides both whether the phone number is parsed and which
            // template runs.
            String trcd = m1header.getFTrnCd(item.getData(), 0);

            // FWxRequest
            if (trcd.startsWith("F_REQ") && item.getData().length >= m1header.getSize() + m1req.getSize()) {
                // The receiver number is read only for F_REQ items long enough to hold a full
                // request body after the header.
                String phnno = m1req.getTelnoRcv(item.getData(), m1header.getSize()).trim();

                // Numbers starting with 01 and at most 11 characters long are stored as an int
                // with non-digits removed, so 01012345678 becomes 1012345678; a parse failure
                // returns 0 and skips the templates.
                if (phnno.startsWith("01") && phnno.length() <= 11) {
                    try {
                        item.setPhoneNo(Integer.parseInt(phnno.replaceAll("\\D", "")));
                    } catch (Exception e) {
                        logger.error("전화번호오류", e);
                        return 0;
                    }
                }
            }

            // The root model is rebuilt for each item: the scanned item, the rescan flag as a
            // template boolean, and a fresh view of the shared index.
            ctxRuntime.getMapStack().clear();
            mapRootModel.clear();
            mapRootModel.put("m1", ctxRuntime);
            mapRootModel.put("TASKNAME", configTag);
            mapRootModel.put("ITEM_SCANNED", new TemplateItem(item));
            mapRootModel.put("ITEM_RESCANNED", resend ? TemplateBooleanModel.TRUE : TemplateBooleanModel.FALSE);
            mapRootModel.put("INDEXER", new TemplateIndexer());

            int r = 0;
            Writer wout = Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG) ? sysOut : nullOut;
            boolean bResend = false;
            boolean useDefault = false;
            String rsndCd = "RS";

            // Items whose code starts with F_ACK or F_RSLT go to doresult, and all others go to
            // doaccept. In both cases "return" defaults to 1, RESEND and USE_DEFAULT to false and
            // RESEND_CODE to "RS".
            if (!trcd.startsWith("F_ACK") && !trcd.startsWith("F_RSLT")) {
                tmplAccept.process(mapRootModel, wout);
                r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", 1);
                bResend = RuntimeContext.getIn(ctxRuntime.getMapStack(), "RESEND", bResend);
                useDefault = RuntimeContext.getIn(ctxRuntime.getMapStack(), "USE_DEFAULT", useDefault);
                rsndCd = RuntimeContext.getIn(ctxRuntime.getMapStack(), "RESEND_CODE", rsndCd);
                // Values are read before clearing, since clearStack discards what the template
                // set.
                ctxRuntime.clearStack();
            } else {
                tmplRslt.process(mapRootModel, wout);
                r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", 1);
                bResend = RuntimeContext.getIn(ctxRuntime.getMapStack(), "RESEND", bResend);
                useDefault = RuntimeContext.getIn(ctxRuntime.getMapStack(), "USE_DEFAULT", useDefault);
                rsndCd = RuntimeContext.getIn(ctxRuntime.getMapStack(), "RESEND_CODE", rsndCd);

                ctxRuntime.clearStack();
            }

            // Without RESEND, the template's return value is the result.
            if (!bResend) {
                return r;
            }

            // 원 데이터를 재전송한다.
            DataIndex odi = bigIndexer.get(item);

            // The original request is looked up by the scanned item; when it is absent, every
            // indexed value is logged and 1 is returned without running doresend.
            if (odi == null) {
                logger.warn("F_REQ IndexNotFound[" + trcd + "," + item.key() + ",bisz=" + bigIndexer.size() + "]");
                Iterator<DataIndex> itr = bigIndexer.values().iterator();
                while (itr.hasNext()) {
                    logger.warn(itr.next());
                }
                return 1;
            }

            // The indexed entry supplies the file number and offset from which fetchData rereads
            // the full record.
            DataIndex data = fetchData(odi);

            if (data != null) {

                mapRootModel.put("ITEM_REQUEST", new TemplateItem(data));

                // When USE_DEFAULT is set, retore rebuilds the scanned item with RESEND_CODE as
                // its reserved code, and the result is offered as DEFAULT_RESEND_DATA.
                if (useDefault) {
                    byte[] defaultResend = retore(item, rsndCd);
                    mapRootModel.put("DEFAULT_RESEND_DATA", new ByteSequence(defaultResend, 0, defaultResend.length));
                }

                // doresend sees ITEM_REQUEST plus the model already set for the scan, and its
                // return defaults to 1.
                tmplResend.process(mapRootModel, wout);
                r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", 1);
                ctxRuntime.clearStack();
                // any positive result is reported as 6
                if(r > 0) r = 6;
                return r;
            } else {
                // An original that is indexed but cannot be read back is logged with its position
                // and counts as 1.
                logger.warn("F_REQ DataNotFound[" + trcd + "," + odi.key() + "," + odi.getFileNo() + "," + odi.getOffset() + "]");
                return 1;
            }

        } catch (TemplateException e) {
            // A template, I/O or any other failure yields -1.
            logger.error(" 처리중(tmpl) 오류(스크립트).", e);
            return -1;
        } catch (IOException e) {
            logger.error(" 처리중 오류(io).", e);
            return -1;
        } catch (Exception e) {
            logger.error(" 처리중 오류(unknown).", e);
            return -1;
        } finally {
            ctxRuntime.clearStack();
        }
    }

    @Override
    public int endOfData(Item item) {

        // Without a nodata template, end of data falls back to deleting finished queue files.
        if (this.tmplNoData == null) {
            return super.endOfData(item);
        }

        try {
            ctxRuntime.getMapStack().clear();
            mapRootModel.clear();
            mapRootModel.put("m1", ctxRuntime);
            mapRootModel.put("TASKNAME", configTag);
            mapRootModel.put("ITEM_SCANNED", new TemplateItem(item));
            mapRootModel.put("INDEXER", new TemplateIndexer());
            QueueFile qfile = qreader.file();
            DataIndex diHead = QueueSystem.headPosition(qfile);
            DataIndex di0 = this.bigIndexer.getLastRemoved();
            int fileNoDone = 0;
            // FINISHED_FILENO follows the same lower-file-minus-one rule as the base class (head
            // 12 and last evicted 9 give 8) and is absent when either position is unknown; this
            // method itself unlinks nothing.
            if (diHead != null && di0 != null) {
                fileNoDone = diHead.getFileNo() < di0.getFileNo() ? diHead.getFileNo() : di0.getFileNo();
                mapRootModel.put("FINISHED_FILENO", fileNoDone - 1);
            }

            Writer wout = Logger.getRootLogger() != null && Logger.getRootLogger().getLevel().equals(Level.DEBUG) ? sysOut : nullOut;

            tmplNoData.process(mapRootModel, wout);
            // return defaults to 0 when the nodata template does not set it.
            int r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", 0);
            return r;

        } catch (TemplateException e) {
            logger.error(" 처리중(tmpl) 오류(스크립트).", e);
            return -1;
        } catch (IOException e) {
            logger.error(" 처리중 오류(io).", e);
            return -1;
        } catch (Exception e) {
            logger.error(" 처리중 오류(unknown).", e);
            return -1;
        } finally {
            ctxRuntime.clearStack();
        }
    }
}
