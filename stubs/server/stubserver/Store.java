// Stand-in for the attendance server the app talks to (tests and the start command): what the
// server holds, in memory, seeded from stubs/server-data.json (or -Dstubserver.data). Plain
// objects with public fields, so tests can check them directly.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {
    public static final String DATA_PROPERTY = "stubserver.data";
    public static final String DEFAULT_DATA = "stubs/server-data.json";
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    public static final class Account {
        public String id, password, name, phone, birthday, deptCd, userNo, userType = "S";
        public String photo = "", photoName = "";  // photo: plain Base64
        public String maddr;                        // the bound device, null when none
        public String token;                        // null until logged in
        public String gcmId;                        // push id from setGcmId.do
        public String pushReceiveYn = "Y";
        public boolean mustChangePassword;
        public final Map<String, String> client = new LinkedHashMap<>(); // last getInfo device fields
    }

    public static final class AttendanceRow {
        public int attendNo;
        public String accountId, attendDate, outDate, macAddr, localName; // outDate null while in class
        public long accrueTime;                                           // seconds
    }

    /** history_cd: 1 attend failed, 2 attended, 3 leave failed, 4 left. */
    public static final class HistoryLine {
        public String accountId, date;
        public int code;
    }

    public static final class StoredFile {
        public int fileNo;
        public String fileId, name, ext, mime;
        public long size;
        public byte[] bytes;
    }

    /** status: 1 waiting, 2 denied, 3 accepted, 4 denied with a reply, 5 closed. */
    public static final class Objection {
        public int objectionNo, attendNo, previousNo, status = 1; // attendNo 0: not tied to a row
        public String accountId, startTime, endTime, detail, reply, regTime;
        public final List<StoredFile> files = new ArrayList<>();
    }

    /** One request as it came: the endpoint (last path segment) and its parameters. */
    public static final class Call {
        public String name;
        public Map<String, String> params;
    }

    public static final class Ack {
        public String noticeNo, gcmId, locale, date;
    }

    public static final class Notice {
        public int no;
        public String title, date, contents;
        public boolean global;
    }

    public static final class Dept {
        public String cd, nm, parentCd;
    }

    public static final class Beacon {
        public String localName, macAddr, uuid;
        public int major, minor;
    }

    /** The server's time; tests may set a fixed or offset clock. reset() restores the system one. */
    public Clock clock = Clock.systemDefaultZone();

    public String lectureNo;
    public final Map<String, Account> accounts = new LinkedHashMap<>(); // by lower-case id
    public final List<AttendanceRow> attendance = new ArrayList<>();
    public final List<HistoryLine> history = new ArrayList<>();
    public final List<Objection> objections = new ArrayList<>();
    public final List<Ack> acks = new ArrayList<>();
    public final List<Call> calls = new ArrayList<>();
    public final List<Notice> notices = new ArrayList<>();
    public final List<Dept> departments = new ArrayList<>();
    public final List<Beacon> beacons = new ArrayList<>();
    /** Endpoints (e.g. "selectDept.do") that answer error.api.system_err, as a server in trouble does. */
    public final Set<String> failing = new HashSet<>();
    int nextAttendNo, nextObjectionNo, nextFileNo, nextUserNo;

    /** The seed file: -Dstubserver.data, else stubs/server-data.json under the working directory. */
    public static Path dataFile() {
        return Paths.get(System.getProperty(DATA_PROPERTY, DEFAULT_DATA));
    }

    /** Forgets everything and loads the seed again. */
    public synchronized void reset() {
        clock = Clock.systemDefaultZone();
        accounts.clear();
        attendance.clear();
        history.clear();
        objections.clear();
        acks.clear();
        calls.clear();
        notices.clear();
        departments.clear();
        beacons.clear();
        failing.clear();
        nextAttendNo = 1;
        nextObjectionNo = 1;
        nextFileNo = 1;
        nextUserNo = 1;
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(dataFile()), StandardCharsets.UTF_8));
            lectureNo = seed.getString("lecture_no");
            for (JSONObject o : objects(seed, "departments")) {
                Dept d = new Dept();
                d.cd = o.getString("dept_cd");
                d.nm = o.getString("dept_nm");
                d.parentCd = o.optString("parent_dept_cd");
                departments.add(d);
            }
            for (JSONObject o : objects(seed, "beacons")) {
                Beacon b = new Beacon();
                b.localName = o.getString("local_name");
                b.macAddr = o.getString("mac_addr");
                b.uuid = o.optString("uuid");
                b.major = o.optInt("major");
                b.minor = o.optInt("minor");
                beacons.add(b);
            }
            for (JSONObject o : objects(seed, "notices")) {
                Notice n = new Notice();
                n.no = o.getInt("notice_no");
                n.title = o.getString("notice_title");
                n.date = o.getString("notice_date");
                n.contents = o.getString("notice_contents");
                n.global = o.optBoolean("global");
                notices.add(n);
            }
            for (JSONObject o : objects(seed, "accounts")) {
                Account a = new Account();
                a.id = o.getString("account_id");
                a.password = o.getString("account_pwd");
                a.name = o.getString("account_nm");
                a.phone = o.optString("phone_number");
                a.birthday = o.optString("user_birthday");
                a.deptCd = o.getString("dept_cd");
                a.userNo = o.getString("user_no");
                a.mustChangePassword = "Y".equalsIgnoreCase(o.optString("change_password_yn"));
                accounts.put(key(a.id), a);
                nextUserNo++;
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read the seed " + dataFile().toAbsolutePath(), e);
        }
    }

    private static List<JSONObject> objects(JSONObject seed, String name) throws JSONException {
        JSONArray array = seed.getJSONArray(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static String key(String id) {
        return id.toLowerCase(Locale.ROOT);
    }

    public String now() {
        return LocalDateTime.now(clock).format(DATE);
    }

    public String today() {
        return now().substring(0, 8);
    }

    public synchronized void record(String name, Map<String, String> params) {
        Call c = new Call();
        c.name = name;
        c.params = params;
        calls.add(c);
    }

    /** The calls to one endpoint, oldest first. */
    public synchronized List<Call> calls(String name) {
        List<Call> list = new ArrayList<>();
        for (Call c : calls) {
            if (c.name.equals(name)) list.add(c);
        }
        return list;
    }

    // ---- look-ups, for the endpoints and for tests ----

    public synchronized Account account(String id) {
        return id == null ? null : accounts.get(key(id));
    }

    public synchronized Account accountByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (Account a : accounts.values()) {
            if (token.equals(a.token)) return a;
        }
        return null;
    }

    public synchronized Account addAccount(Account a) {
        if (a.userNo == null) a.userNo = String.format("%d%04d", LocalDateTime.now(clock).getYear(), nextUserNo++);
        accounts.put(key(a.id), a);
        return a;
    }

    public synchronized Dept dept(String cd) {
        for (Dept d : departments) {
            if (d.cd.equals(cd)) return d;
        }
        return null;
    }

    /** The room's beacon with this MAC address (any case), or null. */
    public synchronized Beacon beacon(String macAddr) {
        for (Beacon b : beacons) {
            if (b.macAddr.equalsIgnoreCase(macAddr == null ? "" : macAddr.trim())) return b;
        }
        return null;
    }

    /** The account's attendance rows, oldest first. */
    public synchronized List<AttendanceRow> attendance(String accountId) {
        List<AttendanceRow> rows = new ArrayList<>();
        for (AttendanceRow r : attendance) {
            if (r.accountId.equalsIgnoreCase(accountId)) rows.add(r);
        }
        return rows;
    }

    public synchronized AttendanceRow attendanceRow(String accountId, int attendNo) {
        for (AttendanceRow r : attendance(accountId)) {
            if (r.attendNo == attendNo) return r;
        }
        return null;
    }

    /**
     * The row of the class the account is in now (attended today, not left), or null. A row of an
     * earlier day that was never left stays without out date (an absence).
     */
    public synchronized AttendanceRow openRow(String accountId) {
        for (AttendanceRow r : attendance(accountId)) {
            if (r.outDate == null && r.attendDate.startsWith(today())) return r;
        }
        return null;
    }

    public synchronized AttendanceRow addAttendance(String accountId, Beacon beacon) {
        AttendanceRow r = new AttendanceRow();
        r.attendNo = nextAttendNo++;
        r.accountId = accountId;
        r.attendDate = now();
        r.macAddr = beacon.macAddr;
        r.localName = beacon.localName;
        attendance.add(r);
        return r;
    }

    /** The account's history lines, oldest first. */
    public synchronized List<HistoryLine> history(String accountId) {
        List<HistoryLine> lines = new ArrayList<>();
        for (HistoryLine h : history) {
            if (h.accountId.equalsIgnoreCase(accountId)) lines.add(h);
        }
        return lines;
    }

    public synchronized HistoryLine addHistory(String accountId, int code) {
        HistoryLine h = new HistoryLine();
        h.accountId = accountId;
        h.code = code;
        h.date = now();
        history.add(h);
        return h;
    }

    /** The account's objections, oldest first. */
    public synchronized List<Objection> objections(String accountId) {
        List<Objection> list = new ArrayList<>();
        for (Objection o : objections) {
            if (o.accountId.equalsIgnoreCase(accountId)) list.add(o);
        }
        return list;
    }

    public synchronized Objection objection(int objectionNo) {
        for (Objection o : objections) {
            if (o.objectionNo == objectionNo) return o;
        }
        return null;
    }

    /** The latest objection on an attendance row, or null. */
    public synchronized Objection latestObjection(int attendNo) {
        Objection latest = null;
        for (Objection o : objections) {
            if (attendNo > 0 && o.attendNo == attendNo) latest = o;
        }
        return latest;
    }

    public synchronized Objection addObjection(Objection o) {
        o.objectionNo = nextObjectionNo++;
        o.regTime = now();
        objections.add(o);
        return o;
    }

    public synchronized StoredFile newFile() {
        StoredFile f = new StoredFile();
        f.fileNo = nextFileNo++;
        f.fileId = UUID.randomUUID().toString().replace("-", "");
        return f;
    }

    public synchronized StoredFile file(String fileId, String fileNo) {
        for (Objection o : objections) {
            for (StoredFile f : o.files) {
                if (f.fileId.equals(fileId) && String.valueOf(f.fileNo).equals(fileNo)) return f;
            }
        }
        return null;
    }

    public synchronized Notice notice(int no) {
        for (Notice n : notices) {
            if (n.no == no) return n;
        }
        return null;
    }

    /** Account id to push id, for the accounts that sent one. */
    public synchronized Map<String, String> pushIds() {
        Map<String, String> ids = new LinkedHashMap<>();
        for (Account a : accounts.values()) {
            if (a.gcmId != null) ids.put(a.id, a.gcmId);
        }
        return ids;
    }

    public synchronized Account accountByGcmId(String gcmId) {
        for (Account a : accounts.values()) {
            if (gcmId != null && gcmId.equals(a.gcmId)) return a;
        }
        return null;
    }
}
