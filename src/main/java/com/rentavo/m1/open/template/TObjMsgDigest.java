/*
 * Exposes two template methods, through get as encryptMD and encryptMDWithBase64, that hash a
 * string with a named MessageDigest algorithm. Both take the algorithm name and the data, plus an
 * optional charset name used to turn the data into bytes; the default charset is used when it is
 * absent or empty. encryptMD returns the raw digest as a ByteSequence, and encryptMDWithBase64
 * returns it Base64-encoded as a string. Missing or non-scalar arguments throw
 * TemplateModelException, while failures during hashing are printed and yield null.
 */
package com.rentavo.m1.open.template;

import com.rentavo.m1.util.Base64Tool;
import com.rentavo.m1vela.ftl.ByteSequence;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class TObjMsgDigest implements TemplateHashModel {
    /**
     * The algorithm name goes straight to MessageDigest.getInstance, so any name the installed
     * providers know, such as "SHA-256" or "MD5", works. An unknown name or charset returns null
     * to the template instead of throwing.
     */
    TemplateMethodModelEx encryptMD = new TemplateMethodModelEx(){
        @Override
        public Object exec(List args) throws TemplateModelException {
            String algorithm = "SHA-256";
            String data = "";
            String charsetName = "";
            byte[] encBtyeData = null;

            if (args.size() < 2) { throw new TemplateModelException("2st Must has String algorithm and String data, 3th optional String encoding"); }

            if (!(args.get(0) instanceof SimpleScalar)) { throw new TemplateModelException("1st Must be String algorithm"); }
            algorithm = args.get(0).toString();

            if (!(args.get(1) instanceof SimpleScalar)) { throw new TemplateModelException("2st Must be String data"); }
            data = args.get(1).toString();

            if (args.size() > 2) {
                if (!(args.get(2) instanceof SimpleScalar)) { throw new TemplateModelException("3th Must be String Charset"); }
                charsetName = args.get(2).toString();
            }

            try {
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                encBtyeData = digest.digest(data.getBytes(charsetName.equals("") ? Charset.defaultCharset().toString() : charsetName));

                // The whole digest is wrapped, for example 32 bytes for SHA-256 or 16 for MD5.
                return new ByteSequence(encBtyeData, 0, encBtyeData.length);

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    };

    /**
     * Uses the same argument rules as encryptMD, plus an optional fourth argument whose value is
     * never read.
     */
    TemplateMethodModelEx encryptMDWithBase64 = new TemplateMethodModelEx(){
        @Override
        public Object exec(List args) throws TemplateModelException {
            String algorithm = "SHA-256";
            String data = "";
            String charsetName = "";
            boolean isWithoutPadding = false;
            byte[] encBtyeData = null;

            if (args.size() < 2) { throw new TemplateModelException("2st Must has String algorithm and String data, 3th optional String encoding"); }

            if (!(args.get(0) instanceof SimpleScalar)) { throw new TemplateModelException("1st Must be String algorithm"); }
            algorithm = args.get(0).toString();

            if (!(args.get(1) instanceof SimpleScalar)) { throw new TemplateModelException("2st Must be String data"); }
            data = args.get(1).toString();

            if (args.size() > 2) {
                if (!(args.get(2) instanceof SimpleScalar)) { throw new TemplateModelException("3th Must be String Charset"); }
                charsetName = args.get(2).toString();
            }

            // Any fourth argument turns padding off
            if (args.size() > 3) {
                isWithoutPadding = true;
            }

            try {
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                encBtyeData = digest.digest(data.getBytes(charsetName.equals("") ? Charset.defaultCharset().toString() : charsetName));
                // Under standard Base64, a 32-byte SHA-256 digest encodes to 44 characters ending
                // in one "=", or 43 characters when padding is off.
                String encodedData = Base64Tool.encodeBase64String(encBtyeData, isWithoutPadding);

                return new SimpleScalar(encodedData);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    };

    public TObjMsgDigest() { }

    @Override
    public TemplateModel get(String key) throws TemplateModelException {
        // Only these two exact keys resolve; anything else gives null.
        if (key.equals("encryptMD")) { return encryptMD; }
        if (key.equals("encryptMDWithBase64")) { return encryptMDWithBase64; }
        return null;
    }

    @Override
    public boolean isEmpty() throws TemplateModelException {
        // Always false, because both keys are always present.
        return false;
    }

    public static TemplateModel newInstance() {
        return new TObjMsgDigest();
    }
}
