// Part of the stand-in server for local runs and tests.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** search (all ops), sendRequest, getCompany, getMyApplications: people, projects, companies, jobs, applications, events */
public final class Search {
    private static final String USERS = "SELECT " + Network.USER + ", u.cid FROM users u";
    private static final String PROJECTS = "SELECT " + Projects.CARD + " FROM projects p JOIN users u ON u.uid = p.uid";
    private static final String JOBS = "SELECT j.jid, j.title, COALESCE(c.name, j.name) AS name, COALESCE(c.logo, j.logo) AS logo, j.location, j.deadline, "
            + "j.company, j.timestamp, %s FROM jobs j LEFT JOIN companies c ON c.cid = j.cid";

    /** WHERE builder; any(cond, "a~b") ORs cond over the "~" values and skips empty lists */
    private static final class W {
        final StringBuilder sql = new StringBuilder(" WHERE 1 = 1");
        final List<Object> p = new ArrayList<>();

        W and(String cond, Object... args) {
            sql.append(" AND ").append(cond);
            p.addAll(Arrays.asList(args));
            return this;
        }

        W any(String cond, String list) {
            if (list.trim().isEmpty()) return this;
            sql.append(" AND (");
            String[] v = list.split("~");
            for (int i = 0; i < v.length; i++) {
                sql.append(i > 0 ? " OR " : "").append(cond);
                for (int k = cond.split("\\?", -1).length - 1; k > 0; k--) p.add(v[i].trim());
            }
            sql.append(")");
            return this;
        }

        W like(String cols, String q) {
            return q.trim().isEmpty() ? this : and("LOWER(CONCAT_WS(' ', " + cols + ")) LIKE ?", "%" + q.trim().toLowerCase() + "%");
        }

        JsonArray rows(String select, String order, int limit, int offset) throws Exception {
            p.add(limit);
            p.add(offset);
            return Db.rows(select + sql + " ORDER BY " + order + " LIMIT ? OFFSET ?", p.toArray());
        }
    }

    static boolean handle(Req r) throws Exception {
        if (!r.method.matches("search|sendRequest|getCompany|getMyApplications")) return false;
        if (r.uid == 0) return r.status(401).text("Failed");
        int me = r.uid, off = Math.max(0, r.i(9));
        String name = "u.first_name, u.last_name, u.username, u.headline";
        switch (r.method) {
            case "sendRequest":
                if (Db.num("SELECT COUNT(*) FROM company_requests WHERE cid = ? AND uid = ?", Req.toInt(r.s(1), 0), me) == 0)
                    Db.insert("INSERT INTO company_requests (cid, uid, timestamp) VALUES (?, ?, ?)", Req.toInt(r.s(1), 0), me, Db.now());
                return r.json(Db.obj("result", "Success"));
            case "getCompany": {
                JsonObject c = Db.row("SELECT c.cid, c.logo, c.name, c.address, c.industry, c.type, c.views, c.vision, c.about, c.others, c.web_link, "
                        + "(SELECT COUNT(*) FROM company_requests q WHERE q.cid = c.cid AND q.uid = ?) AS is_requested FROM companies c WHERE c.c_name = ?", me, r.s(1));
                if (c == null) return r.status(404).text("Not Found");
                Db.update("UPDATE companies SET views = views + 1 WHERE c_name = ?", r.s(1));
                c.add("team", Db.rows("SELECT name, designation, dp FROM company_team WHERE cid = ? ORDER BY id", c.get("cid").getAsInt()));
                JsonArray a = new JsonArray();
                a.add(c);
                return r.json(Db.obj("company", a));
            }
            case "getMyApplications":
                return r.json(Db.obj("applications", Db.rows("SELECT j.title, COALESCE(c.name, j.name) AS name, a.status, a.c_status, j.deadline AS expiry "
                        + "FROM applications a JOIN jobs j ON j.jid = a.jid LEFT JOIN companies c ON c.cid = j.cid WHERE a.uid = ? ORDER BY a.timestamp DESC, a.id DESC "
                        + "LIMIT 20 OFFSET ?", me, Math.max(0, r.i(1)))));
            default:
        }
        switch (r.op) {
            case 0:
                return r.json(Db.obj("users", people(r, me).rows(USERS, "u.first_name, u.last_name, u.uid", 24, off)));
            case 1:
                return r.json(Db.obj("event", Db.rows("SELECT title, image, link, details, b_link FROM events ORDER BY id DESC LIMIT 1")));
            case 2:
                return r.json(Db.obj("users", new W().and("u.type = 0 AND u.uid <> ?", me).any("u.cid = ?", r.s(3)).any("u.branch = ?", r.s(2)).any("u.start_year = ?", r.s(5))
                        .rows(USERS, "u.first_name, u.last_name, u.uid", 21, off)));
            case 3:
                return r.json(Db.obj("users", new W().and("u.uid <> ?", me).like("u.first_name, u.last_name", r.s(1)).rows("SELECT u.uid, TRIM(CONCAT(u.first_name, ' ', u.last_name)) "
                        + "AS name, u.dp, u.headline, u.college_name AS college FROM users u", "u.first_name, u.last_name", 10, 0)));
            case 5:
                return r.json(Db.obj("users", new W().and("u.uid <> ?", me).rows(USERS, "CASE WHEN " + Network.linked(me, "u.uid") + " THEN 1 ELSE 0 END, "
                        + "CASE WHEN u.cid = (SELECT cid FROM users WHERE uid = " + me + ") THEN 0 ELSE 1 END, u.uid", 10, 0)));
            case 6:
                return r.json(Db.obj("projects", projects(r).rows(PROJECTS, "p.timestamp DESC, p.pid DESC", 24, off)));
            case 7:
                return r.json(Db.obj("projects", new W().rows("SELECT * FROM (" + PROJECTS + " WHERE " + Projects.PUBLIC + ") t", "t.like_count * 3 + t.view_count DESC, t.pid DESC", 10, 0)));
            case 8:
                return r.json(Db.obj("users", new W().and("u.uid <> ?", me).like(name, r.s(1)).any("u.current_location = ?", r.s(7))
                                .rows(USERS, "u.first_name, u.last_name, u.uid", 10, 0),
                        "projects", new W().and(Projects.PUBLIC).like("p.title, p.description, p.tags", r.s(1)).any("u.current_location = ?", r.s(7))
                                .rows(PROJECTS, "p.timestamp DESC, p.pid DESC", 10, 0)));
            case 9:
                return r.json(Db.obj("jobs", jobs(r).rows(String.format(JOBS, applied(me)), r.s(4).equals("A") ? "j.timestamp, j.jid" : "j.timestamp DESC, j.jid DESC", 24, off)));
            case 10: {
                int jid = Req.toInt(r.s(1), 0);
                JsonObject job = Db.row("SELECT j.jid, j.company, COALESCE(c.logo, j.logo) AS logo, COALESCE(c.name, j.name) AS name, COALESCE(c.about, j.company_about) "
                        + "AS company_about, j.title, j.duration, j.location, j.timestamp, j.deadline, j.s_type, j.stipend, j.video, j.allowed, j.responsibilities, "
                        + "j.learnings, j.rewards, j.selection, COALESCE(NULLIF(j.web_link, ''), c.web_link, '') AS web_link, j.is_job, j.openings, " + applied(me)
                        + " FROM jobs j LEFT JOIN companies c ON c.cid = j.cid WHERE j.jid = ?", jid);
                if (job == null) return r.status(404).text("Not Found");
                return r.json(Db.obj("job", job, "details", Db.rows("SELECT heading, description FROM job_details WHERE jid = ? ORDER BY id", jid)));
            }
            case 11: {
                int jid = Req.toInt(r.s(1), 0);
                boolean open = Db.num("SELECT COUNT(*) FROM jobs WHERE jid = ? AND deadline >= ?", jid, Db.today()) > 0;
                if (open && Db.num("SELECT COUNT(*) FROM applications WHERE jid = ? AND uid = ?", jid, me) == 0)
                    Db.insert("INSERT INTO applications (jid, uid, timestamp) VALUES (?, ?, ?)", jid, me, Db.now());
                return r.json(Db.obj("result", open ? "Success" : "Expired"));
            }
            case 13:
                return r.json(Db.obj("companies", new W().like("c.name, c.c_name, c.industry", r.s(1)).any("LOWER(c.address) LIKE LOWER(CONCAT('%', ?, '%'))", r.s(7))
                        .rows("SELECT c.c_name, c.name, c.logo, c.address FROM companies c", "c.name", 24, off)));
            case 14: {
                JsonArray req = new JsonArray();
                if (Db.num("SELECT COUNT(*) FROM cv_extras WHERE uid = ?", me) == 0) req.add("cv");
                if (Db.num("SELECT COUNT(*) FROM skills WHERE uid = ?", me) < 3) req.add("skill");
                if (Db.num("SELECT COUNT(*) FROM projects p WHERE p.status = 'P' AND (p.uid = ? OR EXISTS (SELECT 1 FROM project_credits c WHERE c.pid = p.pid "
                        + "AND c.uid = ? AND c.is_approved = 1))", me, me) == 0) req.add("project");
                if (Db.str("SELECT intro_video FROM users WHERE uid = ?", me).trim().isEmpty()) req.add("video");
                return r.json(Db.obj("requirements", req));
            }
            default:
                return false;
        }
    }

    private static String applied(int me) {
        return "(SELECT COUNT(*) FROM applications a WHERE a.jid = j.jid AND a.uid = " + me + ") AS is_applied";
    }

    /** search 0: s1 query, s2 connections of, s3 colleges, s4 branches, s5 batches (start year - 4), s6 skills, s7 locations */
    private static W people(Req r, int me) {
        W w = new W().and("u.uid <> ?", me).like("u.first_name, u.last_name, u.username, u.headline", r.s(1))
                .any("u.cid = ?", r.s(3)).any("u.branch = ?", r.s(4)).any("u.start_year - 4 = ?", r.s(5))
                .any("EXISTS (SELECT 1 FROM skills s WHERE s.uid = u.uid AND LOWER(s.title) = LOWER(?))", r.s(6)).any("u.current_location = ?", r.s(7));
        return r.s(2).isEmpty() ? w : w.and(Network.linked(Req.toInt(r.s(2), 0), "u.uid"));
    }

    /** search 6: s1 query, s2 connections of, s3 colleges, s4 categories, s5 sub categories, s6 stages, s7 locations, s8 tags */
    private static W projects(Req r) {
        W w = new W().and(Projects.PUBLIC).like("p.title, p.description, p.tags", r.s(1)).any("u.cid = ?", r.s(3)).any("p.category = ?", r.s(4))
                .any("p.sub_category = ?", r.s(5)).any("p.stage = ?", r.s(6)).any("u.current_location = ?", r.s(7))
                .any("CONCAT('~', LOWER(p.tags), '~') LIKE CONCAT('%~', LOWER(?), '~%')", r.s(8));
        return r.s(2).isEmpty() ? w : w.and(Network.linked(Req.toInt(r.s(2), 0), "p.uid"));
    }

    /** search 9: s1 query, s2 "1" = open only, s3/s8 stipend range, s4 categories (or "A" = oldest first), s5 sub categories, s6 skill patterns, s7 locations */
    private static W jobs(Req r) {
        W w = new W().like("j.title, j.name, c.name", r.s(1)).any("j.sub_category = ?", r.s(5)).any("LOWER(j.skills) LIKE LOWER(?)", r.s(6))
                .any("LOWER(j.location) LIKE LOWER(CONCAT('%', ?, '%'))", r.s(7));
        if (r.s(2).equals("1")) w.and("j.deadline >= ?", Db.today());
        if (!r.s(4).equals("A")) w.any("j.category = ?", r.s(4));
        if (r.s(3).matches("\\d+")) w.and("j.pay >= ?", Integer.parseInt(r.s(3)));
        if (r.s(8).matches("\\d+")) w.and("j.pay <= ?", Integer.parseInt(r.s(8)));
        return w;
    }
}
