/*
 * Keeps one encrypted JSON snapshot of an account's server list, selected server and, optionally,
 * a plan, in a single AtomicFile in the no-backup directory. write stores the account only as a
 * hash and serialises the nodes. It encrypts with an AES-GCM key kept in the Android Keystore and
 * writes a version byte, the IV and the ciphertext. read and readLast reverse those steps and
 * return null for any snapshot that fails checks, and nodes turns a returned snapshot back into
 * Node objects. All instance methods synchronize on the object, so reads and writes through one
 * instance never interleave.
 */
package ru.mellator.android;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConnectionMemory {
    /**
     * Serves both as the keystore alias and as the GCM associated data, so a blob written with
     * different associated data fails the tag check on read.
     */
    private static final String ALIAS = "MellaTor.connection.v1";
    /**
     * AtomicFile writes to a new file and swaps it in only on finishWrite, so a failed write
     * leaves the previous snapshot readable.
     */
    private final AtomicFile file;

    ConnectionMemory(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "connection.v1.enc"));
    }

    /**
     * Produces 64 lowercase hex characters, two per digest byte; the & 0xff turns a byte of -1
     * into 255, formatted as "ff" rather than a negative number.
     */
    static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte item : digest) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    /**
     * Builds a deterministic JSON text: object keys are sorted, no whitespace is added, and
     * strings are quoted by JSONObject.quote. For example, {"b":1,"a":"x"} becomes
     * {"a":"x","b":1}, so outbounds that differ only in key order get the same nodeId.
     */
    static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> iterator = object.keys(); iterator.hasNext(); ) keys.add(iterator.next());
            Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            for (String key : keys) {
                // A length above 1 means an entry already follows the opening brace, so commas go
                // only between entries.
                if (out.length() > 1) out.append(',');
                out.append(JSONObject.quote(key)).append(':').append(canonical(object.get(key)));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) out.append(',');
                out.append(canonical(array.get(i)));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(value);
    }

    /**
     * Identifies a server by the SHA-256 of its canonical outbound; any failure yields an empty
     * string.
     */
    static String nodeId(VpnConfig.Node node) {
        try {
            return hash(canonical(node.outbound));
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Creates the AES key for GCM without padding on first use and reuses it afterwards. If the
     * key entry is lost, every stored blob fails to decrypt and reads return null.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    /**
     * Returns the snapshot only when its stored owner equals hash(account). A null or empty
     * account, a missing file, an oversize or short blob, a wrong version, a tag mismatch or bad
     * JSON all give null.
     */
    synchronized JSONObject read(String account) {
        if (account == null || account.isEmpty()) return null;
        try {
            byte[] blob;
            try (InputStream input = file.openRead()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The 2,200,000-byte cap leaves room above write's 2,000,000-byte plaintext
                    // limit for the header and tag, and stops buffering oversize files early.
                    if (output.size() + read > 2200000) return null;
                    output.write(buffer, 0, read);
                }
                blob = output.toByteArray();
            }
            // Layout: version byte (1), 12-byte IV, then GCM ciphertext with tag.
            if (blob.length < 29 || blob[0] != 1) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // copyOfRange(1, 13) takes exactly the 12 IV bytes, because the end index is
            // exclusive.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(blob, 1, 13)));
            cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
            JSONObject object = new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(blob, 13, blob.length)),
                    StandardCharsets.UTF_8));
            // Only the hash is stored as owner, so matching needs the caller to supply the account
            // string.
            return hash(account).equals(object.optString("owner")) ? object : null;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Needs no account from the caller: it uses the account_owner stored inside the encrypted
     * payload. That field exists only when write was given a plan, so snapshots without a plan
     * always return null here.
     */
    synchronized JSONObject readLast() {
        try {
            byte[] blob;
            try (InputStream input = file.openRead()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (output.size() + read > 2200000) return null;
                    output.write(buffer, 0, read);
                }
                blob = output.toByteArray();
            }
            if (blob.length < 29 || blob[0] != 1) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(blob, 1, 13)));
            cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
            JSONObject object = new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(blob, 13, blob.length)),
                    StandardCharsets.UTF_8));
            String account = object.optString("account_owner");
            return !account.isEmpty() && hash(account).equals(object.optString("owner"))
                    && object.optJSONObject("plan") != null ? object : null;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Stamps fetchedAt with the current time; like the next overload, it passes no label or plan.
     */
    synchronized void write(String account, int subscriptionId, List<VpnConfig.Node> servers, String selectedId)
            throws Exception {
        write(account, subscriptionId, servers, selectedId, System.currentTimeMillis());
    }

    synchronized void write(String account, int subscriptionId, List<VpnConfig.Node> servers, String selectedId,
            long fetchedAt) throws Exception {
        write(account, subscriptionId, servers, selectedId, fetchedAt, null, null);
    }

    synchronized void write(String account, int subscriptionId, List<VpnConfig.Node> servers, String selectedId,
            long fetchedAt, String accountLabel, JSONObject plan) throws Exception {
        // Rejects an empty account or a subscriptionId below 1 before anything is written, so the
        // old file stays untouched.
        if (account == null || account.isEmpty() || subscriptionId < 1) {
            throw new IllegalArgumentException("Unverified account");
        }
        JSONArray nodes = new JSONArray();
        for (VpnConfig.Node server : servers) nodes.put(VpnConfig.obj("name", server.name, "outbound", server.outbound));
        JSONObject payload = VpnConfig.obj("owner", hash(account), "subscription_id", subscriptionId,
                "selected_server", selectedId, "nodes", nodes, "fetched_at", fetchedAt,
                "saved_at", System.currentTimeMillis());
        // The raw account, the label and the plan are stored only together with a plan. That is
        // what readLast later requires.
        if (plan != null) {
            payload.put("account_owner", account);
            payload.put("account", accountLabel == null ? "" : accountLabel);
            payload.put("plan", plan);
        }
        byte[] clear = payload.toString().getBytes(StandardCharsets.UTF_8);
        if (clear.length > 2000000) throw new IOException("Connection cache too large");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No parameter spec is given, so the cipher picks the IV itself; getIV reads it back so it
        // can be stored after the version byte.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
        FileOutputStream output = file.startWrite();
        try {
            // Version byte 1 is the only value read and readLast accept.
            output.write(1);
            output.write(cipher.getIV());
            output.write(cipher.doFinal(clear));
            file.finishWrite(output);
        } catch (Exception error) {
            // Discards the partial new file, keeping the previous snapshot, then rethrows to the
            // caller.
            file.failWrite(output);
            throw error;
        }
    }

    /**
     * Throws instead of skipping: a missing array, more than 2000 entries, or any outbound whose
     * type is not "vless" rejects the whole list.
     */
    static List<VpnConfig.Node> nodes(JSONObject snapshot) throws Exception {
        List<VpnConfig.Node> result = new ArrayList<>();
        JSONArray nodes = snapshot.getJSONArray("nodes");
        if (nodes.length() > 2000) throw new IOException("Too many cached servers");
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject item = nodes.getJSONObject(i);
            JSONObject outbound = item.getJSONObject("outbound");
            if (!"vless".equals(outbound.optString("type"))) throw new IOException("Invalid cached protocol");
            result.add(new VpnConfig.Node(item.getString("name"), outbound));
        }
        return result;
    }

    /**
     * Deletes only the file; the keystore key stays and is reused by the next write.
     */
    synchronized void clear() {
        file.delete();
    }
}
