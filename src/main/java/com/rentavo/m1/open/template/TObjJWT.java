/*
 * Exposes three template methods to FreeMarker templates, through get under the keys getJWTToken,
 * encodeJWTToken and decodeJWTToken, for building and checking HMAC-signed JWT-style tokens. All
 * three use the same signing sequence. Header and payload text are turned into bytes in the chosen
 * charset (the default charset when the name is empty), URL-safe Base64 encoded and joined with a
 * dot. That text is HMAC-signed with the secret key's bytes, and the encoded signature is appended
 * after a second dot. getJWTToken reports bad input by throwing TemplateModelException, while the
 * other two return a hash whose result entry is the string "true" or "false" beside an error or
 * output entry. The instance holds no mutable state, so each call depends only on its arguments.
 */
package com.rentavo.m1.open.template;

import com.rentavo.m1.util.Base64Tool;
import com.rentavo.m1vela.ftl.ByteSequence;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TObjJWT implements TemplateHashModel {
    /**
     * Takes header JSON text, payload JSON text, algorithm, secret key, charset name and an
     * optional padding flag; the first five must be scalars, and any failure throws rather than
     * returning an error value.
     */
    TemplateMethodModelEx GetJWTToken = new TemplateMethodModelEx(){
        @Override
        public Object exec(List args) throws TemplateModelException {
            String header = "";
            String payload = "";
            String alg = "";
            String secretkey = "";
            String charsetName = "";
            String token = "";
            Boolean withoutPadding = true;

            if (args.size() < 5) { throw new TemplateModelException("1st JSONString header, 2nd JSONString paylod, 3rd String algorithm, 4th String secretkey, 5th String charsetName, 6th Boolean withoutPadding"); }

            if (! (args.get(0) instanceof SimpleScalar)) { throw new TemplateModelException("1st Must be String data"); }
            // Line breaks are stripped before encoding, so a header written over several lines is
            // signed as one line; the JSON itself is not parsed or checked here.
            header = args.get(0).toString().replaceAll("\r\n", "").replaceAll("\n", "");

            if (!(args.get(1) instanceof SimpleScalar)) { throw new TemplateModelException("2nd Must be String data"); }
            payload = args.get(1).toString().replaceAll("\r\n", "").replaceAll("\n", "");

            if (!(args.get(2) instanceof SimpleScalar)) { throw new TemplateModelException("3rd Must be String data"); }
            alg = args.get(2).toString();
            // Only these three names pass, compared ignoring case, so "hmacsha256" is accepted and
            // handed to Mac.getInstance as written.
            if (! alg.equalsIgnoreCase("HMACMD5") && ! alg.equalsIgnoreCase("HMACSHA1") && ! alg.equalsIgnoreCase("HMACSHA256")) { throw new TemplateModelException("3rd not suppoted algorithm"); }

            if (!(args.get(3) instanceof SimpleScalar)) { throw new TemplateModelException("4th Must be String data"); }
            secretkey = args.get(3).toString();

            if (!(args.get(4) instanceof SimpleScalar)) { throw new TemplateModelException("5th Must be String data"); }
            charsetName = args.get(4).toString();

            // Without a sixth argument withoutPadding stays true.
            if (args.size() > 5) {
                if (! (args.get(5) instanceof TemplateBooleanModel)) { throw new TemplateModelException("6th Must be Boolean Type"); }
                TemplateBooleanModel tbm = (TemplateBooleanModel) args.get(5);
                withoutPadding = tbm.getAsBoolean();
            }

            try {
                charsetName = charsetName.equals("") ? Charset.defaultCharset().toString() : charsetName;
                // The header is always encoded with the flag true, while the payload and later the
                // signature follow withoutPadding, so the sixth argument never changes the first
                // segment.
                token = Base64Tool.encodeBase64UrlString(header.getBytes(charsetName), true) + "." + Base64Tool.encodeBase64UrlString(payload.getBytes(charsetName), withoutPadding);

                // The key is the secret string's bytes in the same charset, so one secret under
                // two different charsets can yield two different signatures.
                byte[] hash = secretkey.getBytes(charsetName);
                Mac sha256Hmac = Mac.getInstance(alg);

                SecretKeySpec sKey = new SecretKeySpec(hash, alg);
                sha256Hmac.init(sKey);

                // The MAC covers the encoded "header.payload" text exactly as it appears in the
                // token, not the raw JSON.
                byte[] singedBytes = sha256Hmac.doFinal(token.getBytes(charsetName));
                String signature = Base64Tool.encodeBase64UrlString(singedBytes, withoutPadding);

                token = token + "." + signature;

            } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                e.printStackTrace();
                // An unknown charset name, an algorithm the installed providers lack, or a
                // rejected key all reach the template as a TemplateModelException wrapping the
                // cause.
                throw new TemplateModelException(e);
            }

            return new SimpleScalar(token);
        }
    };

    /**
     * Uses the same arguments and signing as GetJWTToken, but returns every failure as a hash with
     * result "false" and an error message, and success as result "true" with token. It also reads
     * alg from the header JSON, requires it to match the third argument, and accepts only the
     * SHA-256/384/512 HMAC family.
     */
    TemplateMethodModelEx EncodeJWTToken = new TemplateMethodModelEx(){
        @Override
        public Object exec(List args) throws TemplateModelException {
            String header = "";
            String payload = "";
            String algHeader = "";
            String alg = "";
            String secretkey = "";
            String charsetName = "";
            String token = "";
            String error = "";
            SimpleHash sh = new SimpleHash();
            Boolean withoutPadding = true;

            if (args.size() < 5) {
                error = "1st JSONString header, 2nd JSONString paylod, 3rd String algorithm, 4th String secretkey, 5th String charsetName, 6th Boolean withoutPadding (Option)";

                sh.put("result", "false");
                sh.put("error", error);

                return sh;
            }

            if (! (args.get(0) instanceof SimpleScalar)) {
                error = "1st Must be String data";

                sh.put("result", "false");
                sh.put("error", error);

                return sh;
            }
            header = args.get(0).toString().replaceAll("\r\n", "").replaceAll("\n", "");

            try {
                // If the header is not valid JSON, the ParseException is only printed and
                // algHeader stays empty. The third argument then fails the match below with "3rd
                // algorithm must be equals 1st alg", or with "not suppoted" when that argument is
                // itself empty.
                JSONObject jo = (JSONObject)new JSONParser().parse(header);
                algHeader = jo.get("alg") == null ? "" : jo.get("alg").toString();

                // Letters then digits must open the value: "HS256" gives groups "HS" and "256" and
                // becomes "HmacSHA256". A prefix such as "RS256" is kept unchanged and later fails
                // the match with the third argument, and "none" has no digits and is rejected
                // here.
                Pattern pattern = Pattern.compile("^([a-zA-Z]+)([\\d]+)");
                Matcher match = pattern.matcher(algHeader);

                if (match.find()) {
                    if (match.group(1).equals("HS")) {
                        algHeader = "HmacSHA" + match.group(2);
                    }
                } else {
                    error = "Alg must be algorithm + bytes";

                    sh.put("result", "false");
                    sh.put("error", error);

                    return sh;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (!(args.get(1) instanceof SimpleScalar)) {
                error = "2nd Must be String data";

                sh.put("result", "false");
                sh.put("error", error);

                return sh;
            }
            payload = args.get(1).toString().replaceAll("\r\n", "").replaceAll("\n", "");

            if (!(args.get(2) instanceof SimpleScalar)) {
                error = "3rd Must be String data";

                sh.put("result", "false");
                sh.put("error", error);

                return sh;
            }
            alg = args.get(2).toString();
            // Compared ignoring case, so header alg HS384 with third argument "HMACSHA384" passes.
            if (!alg.equalsIgnoreCase(algHeader)) {
                error = "3rd algorithm must be equals 1st alg";

                sh.put("result", "false");
                sh.put("error", error);

                return sh;
            }
            if (! alg.equalsIgnoreCase("HMACSHA256") && ! alg.equalsIgnoreCase("HMACSHA384") && ! alg.equalsIgnoreCase("HMACSHA512")) {
                error = "3rd not suppoted algorithm";

                sh.put("result", "false");
                sh.put("error", error);

                return sh;
            }

            if (!(args.get(3) instanceof SimpleScalar)) {
                error = "4th Must be String data";

                sh.put("result", "false");
                sh.put("error", error);

                return sh;
            }
            secretkey = args.get(3).toString();

            if (!(args.get(4) instanceof SimpleScalar)) {
                error = "5th Must be String data";

                sh.put("result", "false");
                sh.put("error", error);

                return sh;
            }
            charsetName = args.get(4).toString();

            if (args.size() > 5) {
                if (! (args.get(5) instanceof TemplateBooleanModel)) {
                    error = "6th Must be Boolean Type";

                    sh.put("result", "false");
                    sh.put("error", error);

                    return sh;
                }
                TemplateBooleanModel tbm = (TemplateBooleanModel) args.get(5);
                withoutPadding = tbm.getAsBoolean();
            }

            try {
                charsetName = charsetName.equals("") ? Charset.defaultCharset().toString() : charsetName;
                // From here the signing steps match GetJWTToken; only the way errors are reported
                // differs.
                token = Base64Tool.encodeBase64UrlString(header.getBytes(charsetName), true) + "." + Base64Tool.encodeBase64UrlString(payload.getBytes(charsetName), withoutPadding);

                byte[] hash = secretkey.getBytes(charsetName);
                Mac sha256Hmac = Mac.getInstance(alg);

                SecretKeySpec sKey = new SecretKeySpec(hash, alg);
                sha256Hmac.init(sKey);

                byte[] singedBytes = sha256Hmac.doFinal(token.getBytes(charsetName));
                String signature = Base64Tool.encodeBase64UrlString(singedBytes, withoutPadding);

                token = token + "." + signature;

            } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                e.printStackTrace();
                // The error text is the exception's toString, so the template sees the exception
                // class and message instead of a thrown error.
                sh.put("result", "false");
                sh.put("error", e.toString());
                return sh;
            }

            // result is the string "true", not a template boolean, so templates must compare it as
            // text.
            sh.put("result", "true");
            sh.put("token", token);

            return sh;
        }
    };

    /**
     * Takes the token, secret key, charset name and an optional padding flag; the first three are
     * not type-checked and are read through toString. Returns result "false" with error on
     * failure, or result "true" with the payload parsed as a JSONObject.
     */
    TemplateMethodModelEx DecodeJWTToken = new TemplateMethodModelEx(){
        @Override
        public Object exec(List args) throws TemplateModelException {
            String[] tokenList = null;
            String tokenSignature = "";
            String secretKey = "";
            String charsetName = "";
            String token = "";
            String error = "";
            SimpleHash sh = new SimpleHash();
            Boolean withoutPadding = true;

            if (args.size() < 3) {
                error = "1st String JWTToken, 2nd String secretkey, 3rd String charsetName, 4th Boolean withoutPadding (Option)";

                sh.put("result", "false");
                sh.put("error", error);

                return sh;
            }

            if (args.size() > 3) {
                if (! (args.get(3) instanceof TemplateBooleanModel)) {
                    error = "4th Must be Boolean Type";

                    sh.put("result", "false");
                    sh.put("error", error);

                    return sh;
                }
                TemplateBooleanModel tbm = (TemplateBooleanModel) args.get(3);
                withoutPadding = tbm.getAsBoolean();
            }

            // split drops trailing empty strings, so "a.b." yields two parts and is rejected
            // below, while any parts after the third are ignored.
            tokenList = args.get(0).toString().split("\\.");

            if (tokenList.length < 3) {
                error = "JWTToken must be header.payload.signature";

                sh.put("result", "false");
                sh.put("error", error);

                return sh;
            }
            tokenSignature = tokenList[2];
            secretKey = args.get(1).toString();
            charsetName = args.get(2).toString();

            // The header and payload segments are decoded back to text so the header can be read
            // for alg and both can be re-encoded for signing.
            byte[] targetHeader = Base64Tool.decodeBase64(tokenList[0]);
            byte[] targetPayload = Base64Tool.decodeBase64(tokenList[1]);

            String header = new ByteSequence( targetHeader, 0, targetHeader.length).getAsString();
            String payload = new ByteSequence( targetPayload, 0, targetPayload.length).getAsString();

            try {
                JSONObject jo = (JSONObject)new JSONParser().parse(header);
                String alg = jo.get("alg") == null ? "" : jo.get("alg").toString();

                Pattern pattern = Pattern.compile("^([a-zA-Z]+)([\\d]+)");
                Matcher match = pattern.matcher(alg);

                // Unlike EncodeJWTToken, a prefix other than "HS" is rejected outright. The digits
                // are used as given, so "HS999" reaches Mac.getInstance as "HmacSHA999", where
                // NoSuchAlgorithmException is reported in the hash.
                if (match.find()) {
                    if (! match.group(1).equals("HS")) {
                        error = "Algorithm must be used HS";

                        sh.put("result", "false");
                        sh.put("error", error);

                        return sh;
                    }

                    alg = "HmacSHA" + match.group(2);
                } else {
                    error = "Alg must be algorithm + bytes";

                    sh.put("result", "false");
                    sh.put("error", error);

                    return sh;
                }

                // Re-sign the decoded header and payload and compare with the token's signature
                charsetName = charsetName.equals("") ? Charset.defaultCharset().toString() : charsetName;
                // The signature is computed over the re-encoded header and payload, not over the
                // token's own segments. A token therefore verifies only when this charset and
                // padding setting reproduce those segments exactly.
                token = Base64Tool.encodeBase64UrlString(header.getBytes(charsetName), true) + "." + Base64Tool.encodeBase64UrlString(payload.getBytes(charsetName), withoutPadding);

                byte[] hash = secretKey.getBytes(charsetName);
                Mac sha256Hmac = Mac.getInstance(alg);

                SecretKeySpec sKey = new SecretKeySpec(hash, alg);
                sha256Hmac.init(sKey);

                byte[] singedBytes = sha256Hmac.doFinal(token.getBytes(charsetName));
                String signature = Base64Tool.encodeBase64UrlString(singedBytes, withoutPadding);

                // This is an exact text comparison, so a signature differing only in padding
                // characters counts as a mismatch.
                if (!tokenSignature.equals(signature)) {
                    error = "Not matched signature";

                    sh.put("result", "false");
                    sh.put("error", error);

                    return sh;
                }

                // The payload is parsed only after the signature matches; a payload that is not
                // JSON then ends as a ParseException reported in the hash.
                JSONObject payloadJson = (JSONObject)new JSONParser().parse(payload);

                sh.put("payload", payloadJson);
                sh.put("result", "true");

            } catch (ParseException | UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                e.printStackTrace();
                sh.put("result", "false");
                sh.put("error", e.toString());
            }

            return sh;
        }
    };

    public TObjJWT() { }

    @Override
    public TemplateModel get(String key) throws TemplateModelException {
        // Keys are case-sensitive; any other key gives null, which FreeMarker treats as a missing
        // value.
        if (key.equals("getJWTToken")) { return GetJWTToken; }
        if (key.equals("encodeJWTToken")) { return EncodeJWTToken; }
        if (key.equals("decodeJWTToken")) { return DecodeJWTToken; }
        return null;
    }

    @Override
    public boolean isEmpty() throws TemplateModelException {
        // Always false, because the three keys above are always present.
        return false;
    }

    public static TemplateModel newInstance() {
        return new TObjJWT();
    }
}
