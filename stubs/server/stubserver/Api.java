// Stand-in for the attendance server the app talks to (tests and the start command): the
// endpoints of shared/SERVER.md. Each one works from the request and the Store, and answers with
// {result, result_msg_cd, value}. Field names follow what the app's code reads.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Store.Account;
import stubserver.Store.AttendanceRow;
import stubserver.Store.HistoryLine;
import stubserver.Store.Notice;
import stubserver.Store.Objection;
import stubserver.Store.StoredFile;

final class Api {
    static final Pattern ID_RULE = Pattern.compile("[A-Za-z0-9]{4,20}");
    static final Pattern PWD_RULE = Pattern.compile("(?=.*[A-Za-z])(?=.*[0-9]).{8,}");

    /** A failure reply with one of the app's error.api.* codes. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Fail(String code) {
            super(code, null, false, false);
            this.code = code;
        }
    }

    private final Store store;
    private final Aes aes;

    Api(Store store, Aes aes) {
        this.store = store;
        this.aes = aes;
    }

    /** The reply to one request, null for an unknown name (the last path segment, e.g. "login.do"). */
    JSONObject call(String name, Map<String, String> p) {
        synchronized (store) {
            try {
                if (store.failing.contains(name)) throw new Fail("error.api.system_err");
                switch (name) {
                    case "getEncKey.do": return ok(aes.key);
                    case "refreshToken.do": return refreshToken(p);
                    case "login.do": return login(p);
                    case "checkAccountId.do": return checkAccountId(p);
                    case "accountRegister.do": return accountRegister(p);
                    case "selectDept.do": return selectDept();
                    case "getInfo.do": return getInfo(p);
                    case "attend.do": return attend(p);
                    case "attendList.do": return attendList(p);
                    case "objection.do": return objection(p);
                    case "objectionList.do": return objectionList(p);
                    case "objectionDetail.do": return objectionDetail(p);
                    case "objectionCancel.do": return objectionCancel(p);
                    case "viewUserPref.do": return ok(json("push_receive_yn", user(p).pushReceiveYn));
                    case "saveUserPref.do": return saveUserPref(p);
                    case "phoneInit.do": return phoneInit(p);
                    case "accountUpdate.do": return accountUpdate(p);
                    case "changePhoto.do": return changePhoto(p);
                    case "setGcmId.do": return setGcmId(p);
                    case "ackPush.do": return ackPush(p);
                    case "noticeList.do": return noticeList(p);
                    case "noticeDetail.do": return noticeDetail(p);
                    default: return null;
                }
            } catch (Fail f) {
                return fail(f.code);
            }
        }
    }

    /** fileDownload.do: the stored file named by file_id and file_no. */
    StoredFile download(Map<String, String> p) {
        synchronized (store) {
            StoredFile f = store.file(p.get("file_id"), p.get("file_no"));
            if (f == null) throw new Fail("error.api.file_not_found");
            return f;
        }
    }

    // ---- accounts ----

    private JSONObject login(Map<String, String> p) {
        Account a = store.account(plainOrDecrypted(p.get("account_id")));
        String pwd = aes.decrypt(p.get("account_pwd"));
        if (a == null || pwd == null || !pwd.equals(a.password)) throw new Fail("error.api.incorrect_id_pwd");
        String maddr = p.get("maddr");
        if (!isEmpty(maddr)) {
            // Bound to the first device; another one must release it through phoneInit.do.
            if (a.maddr != null && !a.maddr.equals(maddr)) throw new Fail("error.api.incorrect_phone");
            a.maddr = maddr;
        }
        a.token = newToken();
        return ok(json("token", a.token, "user_id", a.id, "user_no", a.userNo, "user_nm", a.name,
                "dept_cd", a.deptCd, "dept_nm", deptName(a), "account_photo", a.photo,
                "lecture_no", store.lectureNo));
    }

    private JSONObject refreshToken(Map<String, String> p) {
        Account a = user(p);
        a.token = newToken();
        return ok(json("token", a.token, "user_nm", a.name, "dept_cd", a.deptCd,
                "dept_nm", deptName(a), "account_photo", a.photo));
    }

    private JSONObject checkAccountId(Map<String, String> p) {
        String id = p.get("account_id");
        if (id == null || !ID_RULE.matcher(id).matches()) throw new Fail("error.api.id_rule_failed");
        if (store.account(id) != null) throw new Fail("error.api.duplicate_user_id");
        return ok(null);
    }

    private JSONObject accountRegister(Map<String, String> p) {
        String id = plainOrDecrypted(required(p, "account_id"));
        String pwd = aes.decrypt(required(p, "account_pwd"));
        Account a = new Account();
        a.name = required(p, "account_nm");
        a.phone = required(p, "phone_number");
        a.birthday = required(p, "user_birthday");
        a.deptCd = required(p, "dept_cd");
        if (!ID_RULE.matcher(id).matches()) throw new Fail("error.api.id_rule_failed");
        if (store.account(id) != null) throw new Fail("error.api.duplicate_user_id");
        if (pwd == null) throw new Fail("error.api.param_checking");
        if (!PWD_RULE.matcher(pwd).matches()) throw new Fail("error.api.pwd_rule_failed");
        if (store.dept(a.deptCd) == null) throw new Fail("error.api.param_checking");
        a.id = id;
        a.password = pwd;
        if (!isEmpty(p.get("account_photo"))) {
            a.photo = Base64.getEncoder().encodeToString(dataUri(p.get("account_photo")));
            a.photoName = p.getOrDefault("account_photo_name", "");
        }
        if (!isEmpty(p.get("user_type"))) a.userType = p.get("user_type");
        store.addAccount(a); // it can log in at once: approval is the manager's, outside the app
        return ok(null);
    }

    private JSONObject selectDept() {
        JSONArray depts = new JSONArray();
        for (Store.Dept d : store.departments) {
            depts.put(json("dept_cd", d.cd, "dept_nm", d.nm, "parent_dept_cd", d.parentCd));
        }
        return ok(depts);
    }

    private JSONObject phoneInit(Map<String, String> p) {
        Account a = store.account(plainOrDecrypted(p.get("id")));
        String pwd = aes.decrypt(p.get("pwd"));
        if (a == null || pwd == null || !pwd.equals(a.password)) throw new Fail("error.api.incorrect_id_pwd");
        a.maddr = null;
        return ok(null);
    }

    private JSONObject accountUpdate(Map<String, String> p) {
        Account a = user(p);
        String original = aes.decrypt(p.get("original_password"));
        if (original == null || !original.equals(a.password)) throw new Fail("error.api.incorrect_pwd");
        String changed = aes.decrypt(p.get("change_password"));
        if (changed == null || !PWD_RULE.matcher(changed).matches()) throw new Fail("error.api.pwd_rule_failed");
        a.password = changed;
        a.mustChangePassword = false;
        return ok(null);
    }

    private JSONObject changePhoto(Map<String, String> p) {
        Account a = user(p);
        a.photo = Base64.getEncoder().encodeToString(dataUri(required(p, "account_photo")));
        a.photoName = p.getOrDefault("account_photo_name", "");
        return ok(null);
    }

    // ---- home and attendance ----

    private JSONObject getInfo(Map<String, String> p) {
        Account a = user(p);
        for (String k : new String[]{"mobile_os", "mobile_model", "app_version", "mobile_platform"}) {
            if (p.containsKey(k)) a.client.put(k, p.get(k));
        }
        boolean inClass = store.openRow(a.id) != null;
        JSONObject value = json("attend_available_yn", inClass ? "N" : "Y",
                "out_available_yn", inClass ? "Y" : "N",
                "my_data", myData(a), "history_data", todayHistory(a));
        if (!"Y".equalsIgnoreCase(p.get("simple_yn"))) {
            JSONArray devices = new JSONArray();
            for (Store.Beacon b : store.beacons) {
                devices.put(json("local_name", b.localName, "mac_addr", b.macAddr));
            }
            JSONArray globals = new JSONArray();
            for (Notice n : store.notices) {
                if (n.global) globals.put(json("notice_no", n.no, "notice_title", n.title, "notice_contents", n.contents));
            }
            put(value, "devices", devices, "extends_data", json("global_notice_value", globals),
                    "change_password_yn", a.mustChangePassword ? "Y" : "N");
        }
        return ok(value);
    }

    private JSONObject myData(Account a) {
        String today = store.today();
        long total = 0, todayTime = 0;
        String lastAttend = null, lastOut = null;
        for (AttendanceRow r : store.attendance(a.id)) {
            total += r.accrueTime;
            if (r.attendDate.startsWith(today)) todayTime += r.accrueTime;
            if (lastAttend == null || r.attendDate.compareTo(lastAttend) > 0) lastAttend = r.attendDate;
            if (r.outDate != null && (lastOut == null || r.outDate.compareTo(lastOut) > 0)) lastOut = r.outDate;
        }
        int attendCnt = 0, outCnt = 0;
        for (HistoryLine h : store.history(a.id)) {
            if (!h.date.startsWith(today)) continue;
            if (h.code == 2) attendCnt++;
            if (h.code == 4) outCnt++;
        }
        return json("total_accrue_time", total, "today_accrue_time", todayTime,
                "last_attend_date", lastAttend, "last_out_date", lastOut,
                "today_attend_cnt", attendCnt, "today_out_cnt", outCnt);
    }

    /** Today's history lines, newest first. */
    private JSONArray todayHistory(Account a) {
        List<HistoryLine> lines = store.history(a.id);
        Collections.reverse(lines);
        JSONArray array = new JSONArray();
        for (HistoryLine h : lines) {
            if (h.date.startsWith(store.today())) array.put(json("history_cd", h.code, "history_date", h.date));
        }
        return array;
    }

    /** check_type 1 attends, 3 leaves; the history line is recorded either way. */
    private JSONObject attend(Map<String, String> p) {
        Account a = user(p);
        int type = number(p.get("check_type"));
        if (type != 1 && type != 3) throw new Fail("error.api.param_checking");
        Store.Beacon beacon = store.beacon(p.get("mac_addr"));
        AttendanceRow open = store.openRow(a.id);
        if (type == 1) {
            if (beacon == null) failWithHistory(a, 1, "error.api.room_is_different");
            if (open != null) failWithHistory(a, 1, "error.api.already_attend_time");
            store.addAttendance(a.id, beacon);
            store.addHistory(a.id, 2);
            return ok(null, "text.api.attend_processed");
        }
        if (beacon == null) failWithHistory(a, 3, "error.api.room_is_different");
        if (open == null) failWithHistory(a, 3, "error.api.first_out_check");
        open.outDate = store.now();
        open.accrueTime = Math.max(0, Duration.between(date(open.attendDate), date(open.outDate)).getSeconds());
        store.addHistory(a.id, 4);
        return ok(null, "text.api.check_out_success");
    }

    private void failWithHistory(Account a, int historyCd, String code) {
        store.addHistory(a.id, historyCd);
        throw new Fail(code);
    }

    private JSONObject attendList(Map<String, String> p) {
        Account a = user(p);
        List<AttendanceRow> rows = store.attendance(a.id);
        Collections.reverse(rows);
        long total = 0;
        JSONArray data = new JSONArray();
        for (AttendanceRow r : rows) {
            total += r.accrueTime;
            Objection o = store.latestObjection(r.attendNo);
            data.put(json("attend_no", r.attendNo, "attend_date", r.attendDate, "out_date", r.outDate,
                    "accrue_time", r.accrueTime,
                    "attend_type", r.outDate != null ? 1 : 2, // 2: no leave recorded
                    "objection_available_yn", o == null ? "Y" : "N",
                    "objection_no", o == null ? 0 : o.objectionNo,
                    "objection_status", o == null ? 0 : o.status));
        }
        return ok(json("total_accrue_time", total, "attend_data", data));
    }

    // ---- objections ----

    private JSONObject objection(Map<String, String> p) {
        Account a = user(p);
        Objection o = new Objection();
        o.accountId = a.id;
        o.startTime = required(p, "obj_start_time");
        o.endTime = required(p, "obj_end_time");
        if (date(o.endTime).isBefore(date(o.startTime))) throw new Fail("error.api.end_date_is_invalid");
        o.detail = required(p, "objection_detail");
        o.attendNo = number(p.getOrDefault("attend_no", "0"));
        if (o.attendNo < 0) throw new Fail("error.api.param_checking");
        if (o.attendNo > 0) {
            if (store.attendanceRow(a.id, o.attendNo) == null) throw new Fail("error.api.data_not_found");
            Objection last = store.latestObjection(o.attendNo);
            if (last != null && last.status == 1) throw new Fail("error.api.already_objection");
        }
        if (!isEmpty(p.get("objection_no"))) { // a re-objection of a denied one
            Objection previous = own(a, p.get("objection_no"));
            if (previous.status == 1) throw new Fail("error.api.already_objection");
            if (previous.status != 2 && previous.status != 4) throw new Fail("error.api.objection_not_denial");
            o.previousNo = previous.objectionNo;
        }
        o.files.addAll(attachments(p.get("objection_attach")));
        store.addObjection(o);
        return ok(json("objection_no", o.objectionNo));
    }

    /** objection_attach: [{fileName, fileExt, fileType, fileSize, fileContent (data URI)}]. */
    private List<StoredFile> attachments(String attach) {
        List<StoredFile> files = new ArrayList<>();
        if (isEmpty(attach)) return files;
        try {
            JSONArray array = new JSONArray(attach);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String content = item.getString("fileContent");
                StoredFile f = store.newFile();
                f.name = item.getString("fileName");
                f.ext = item.optString("fileExt");
                f.mime = item.optString("fileType", mimeOf(content));
                f.bytes = dataUri(content);
                f.size = f.bytes.length;
                files.add(f);
            }
        } catch (JSONException e) {
            throw new Fail("error.api.param_checking");
        }
        return files;
    }

    private JSONObject objectionList(Map<String, String> p) {
        Account a = user(p);
        List<Objection> list = store.objections(a.id);
        Collections.reverse(list);
        JSONArray array = new JSONArray();
        for (Objection o : list) {
            array.put(json("objection_no", o.objectionNo, "objection_date", o.regTime, "objection_refer", "S",
                    "objection_account_id", a.id, "objection_account_nm", a.name,
                    "objection_start_time", o.startTime, "objection_end_time", o.endTime,
                    "objection_status", o.status));
        }
        return ok(array);
    }

    private JSONObject objectionDetail(Map<String, String> p) {
        Objection o = own(user(p), p.get("objection_no"));
        JSONArray files = new JSONArray();
        for (StoredFile f : o.files) {
            files.put(json("file_no", f.fileNo, "file_id", f.fileId, "file_name", f.name));
        }
        return ok(json("objection_status", o.status, "objection_detail", o.detail,
                "objection_reply", o.reply, "obj_start_time", o.startTime, "obj_end_time", o.endTime,
                "obj_reg_time", o.regTime, "attach_file", files));
    }

    private JSONObject objectionCancel(Map<String, String> p) {
        Objection o = own(user(p), p.get("objection_no"));
        if (o.status != 1) throw new Fail("error.api.non_delete_objection");
        store.objections.remove(o);
        return ok(null);
    }

    private Objection own(Account a, String objectionNo) {
        Objection o = store.objection(number(objectionNo));
        if (o == null || !o.accountId.equalsIgnoreCase(a.id)) throw new Fail("error.api.data_not_found");
        return o;
    }

    // ---- settings, push, notices ----

    private JSONObject saveUserPref(Map<String, String> p) {
        Account a = user(p);
        a.pushReceiveYn = "Y".equalsIgnoreCase(required(p, "push_receive_yn")) ? "Y" : "N";
        return ok(null);
    }

    private JSONObject setGcmId(Map<String, String> p) {
        Account a = user(p);
        a.gcmId = required(p, "gcm_id");
        return ok(null);
    }

    private JSONObject ackPush(Map<String, String> p) {
        Store.Ack ack = new Store.Ack();
        ack.noticeNo = required(p, "notice_no");
        ack.gcmId = p.get("gcm_id");
        ack.locale = p.get("locale");
        ack.date = store.now();
        store.acks.add(ack);
        return ok(null);
    }

    private JSONObject noticeList(Map<String, String> p) {
        user(p);
        List<Notice> notices = new ArrayList<>(store.notices);
        notices.sort(Comparator.comparing((Notice n) -> n.date).reversed());
        JSONArray array = new JSONArray();
        for (Notice n : notices) {
            array.put(json("notice_no", n.no, "notice_title", n.title, "notice_date", n.date));
        }
        return ok(array);
    }

    private JSONObject noticeDetail(Map<String, String> p) {
        user(p);
        Notice n = store.notice(number(p.get("notice_no")));
        if (n == null) throw new Fail("error.api.data_not_found");
        return ok(json("notice_no", n.no, "notice_title", n.title, "notice_date", n.date,
                "notice_contents", n.contents));
    }

    // ---- helpers ----

    /** The account of the token; a request carrying maddr must come from the bound device. */
    private Account user(Map<String, String> p) {
        Account a = store.accountByToken(p.get("token"));
        if (a == null) throw new Fail("error.api.tokeninvalid");
        String maddr = p.get("maddr");
        if (a.maddr != null && !isEmpty(maddr) && !a.maddr.equals(maddr)) throw new Fail("error.api.incorrect_phone");
        return a;
    }

    /**
     * An id the app encrypts (login, register, phoneInit) or sends plain: a plain id (4-20
     * characters) is never a whole AES block, so it does not decrypt and is taken as it is.
     */
    private String plainOrDecrypted(String value) {
        String plain = aes.decrypt(value);
        return plain != null ? plain : value;
    }

    private String deptName(Account a) {
        Store.Dept d = store.dept(a.deptCd);
        return d == null ? "" : d.nm;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The bytes of "data:<mime>\;base64,<Base64>" (the backslash is optional). */
    static byte[] dataUri(String uri) {
        int comma = uri.indexOf(',');
        if (!uri.startsWith("data:") || comma < 0 || !uri.substring(0, comma).endsWith(";base64")) {
            throw new Fail("error.api.param_checking");
        }
        try {
            return Base64.getMimeDecoder().decode(uri.substring(comma + 1).getBytes(StandardCharsets.US_ASCII));
        } catch (IllegalArgumentException e) {
            throw new Fail("error.api.param_checking");
        }
    }

    static String mimeOf(String uri) {
        int end = uri.indexOf(';');
        return uri.startsWith("data:") && end > 5 ? uri.substring(5, end).replace("\\", "") : "application/octet-stream";
    }

    private static String required(Map<String, String> p, String name) {
        String v = p.get(name);
        if (isEmpty(v)) throw new Fail("error.api.param_checking");
        return v;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            throw new Fail("error.api.param_checking");
        }
    }

    private static LocalDateTime date(String s) {
        try {
            return LocalDateTime.parse(s, Store.DATE);
        } catch (DateTimeParseException e) {
            throw new Fail("error.api.param_checking");
        }
    }

    static JSONObject ok(Object value) {
        return ok(value, "");
    }

    static JSONObject ok(Object value, String msgCd) {
        JSONObject o = json("result", 1, "result_msg_cd", msgCd);
        return value == null ? o : put(o, "value", value);
    }

    static JSONObject fail(String code) {
        return json("result", 0, "result_msg_cd", code);
    }

    /** A JSON object from name/value pairs; a Java null becomes JSON null. */
    static JSONObject json(Object... pairs) {
        return put(new JSONObject(), pairs);
    }

    static JSONObject put(JSONObject o, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
