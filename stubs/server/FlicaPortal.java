/* Stands in for the FLICA crew portal at /flica (the app's portalUrl): the logon page (form Logon, fields UserId
 * and Password, posted to public/flicaLogon.cgi), online/mainmenu.cgi and full/scheduledetail.cgi?GO=1&BlockDate=MMyy,
 * the user's trips and single duties that start in that month, laid out in table4's blocks (trip header, 18-cell
 * leg rows with D-END rows, trip notes; or a single duty). Users and schedules come from data/flica.json: "day" is
 * an offset from today, a duty day's "day" an offset from its trip's first day; ground times, day totals and
 * layover times are worked out from the legs. */
package server;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Routes each request by its path below /flica: the logon page both shows the form and checks a
 * posted UserId and Password against the users map, opening a session on success. Every other page
 * first needs that session and otherwise redirects to the logon page. The schedule page keeps only
 * the items whose start date falls in the requested month, and renders an item with duty days as a
 * trip and any other item as a single duty.
 */
final class FlicaPortal {
    private FlicaPortal() {
    }

    private static final String ROOT = "/flica";
    private static final DateTimeFormatter DAY_MONTH = DateTimeFormatter.ofPattern("ddMMM", Locale.ENGLISH);

    static void handle(StandInServer.Call call) throws Exception {
        String page = call.path.substring(ROOT.length());
        Map<String, Object> users = StandInServer.obj(call.server.data("flica.json"), "users");

        if (page.isEmpty() || page.equals("/") || page.equals("/public/flicaLogon.cgi")) {
            String error = "";
            if (call.method.equals("POST")) {
                String user = call.param("UserId").trim();
                Map<String, Object> account = StandInServer.obj(users, user);
                if (account != null && !user.isEmpty() && StandInServer.str(account, "password").equals(call.param("Password"))) {
                    call.server.logIn(call, ROOT, user);
                    call.redirect(ROOT + "/online/mainmenu.cgi");
                    return;
                }
                error = "<p class=\"error\">Invalid UserId or Password.</p>";
            }
            call.html("<html><head><title>FLICA Logon</title><script>"
                    + "function doLogon1() { var f = document.forms['Logon']; return f.UserId.value != '' && f.Password.value != ''; }"
                    + "</script></head><body><h2>FLICA.NET Logon</h2>" + error
                    + "<form name=\"Logon\" method=\"post\" action=\"" + ROOT + "/public/flicaLogon.cgi\" onsubmit=\"return doLogon1();\">"
                    + "UserId <input type=\"text\" name=\"UserId\"><br>Password <input type=\"password\" name=\"Password\"><br>"
                    + "<input type=\"submit\" value=\"Logon\"></form></body></html>");
            return;
        }

        String user = call.server.loggedInUser(call, ROOT);
        Map<String, Object> account = user == null ? null : StandInServer.obj(users, user);
        if (account == null) {
            call.redirect(ROOT + "/");
            return;
        }
        LocalDate today = LocalDate.now();
        if (page.equals("/online/mainmenu.cgi")) {
            call.html("<html><head><title>FLICA Main Menu</title></head><body><h3>Welcome "
                    + StandInServer.esc(StandInServer.str(account, "name")) + "</h3>"
                    + "<a href=\"" + ROOT + "/full/scheduledetail.cgi?GO=1&amp;BlockDate=" + today.format(DateTimeFormatter.ofPattern("MMyy")) + "\">Schedule</a> "
                    + "<a href=\"" + ROOT + "/full/scheduledetail.cgi?GO=1&amp;BlockDate=" + today.plusMonths(1).format(DateTimeFormatter.ofPattern("MMyy")) + "\">Next month</a>"
                    + "</body></html>");
        } else if (page.equals("/full/scheduledetail.cgi")) {
            LocalDate month = today.withDayOfMonth(1);
            String blockDate = call.param("BlockDate");
            if (blockDate.matches("(0[1-9]|1[0-2])\\d\\d")) {
                month = LocalDate.of(2000 + Integer.parseInt(blockDate.substring(2)), Integer.parseInt(blockDate.substring(0, 2)), 1);
            }
            call.html(schedule(user, account, today, month));
        } else {
            call.send(404, "text/html", "<html><body>Page not found.</body></html>");
        }
    }

    private static String schedule(String user, Map<String, Object> account, LocalDate today, LocalDate month) {
        StringBuilder b = new StringBuilder("<html><head><title>Schedule Detail</title></head><body><table name=\"table4\">");
        b.append("<tr><td><table name=\"headertable\"><tr><td>").append(StandInServer.esc(StandInServer.str(account, "name")))
                .append("</td><td>").append(StandInServer.esc(user)).append("</td><td>").append(StandInServer.esc(StandInServer.str(account, "base")))
                .append("</td><td>").append(month.format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH)).toUpperCase()).append("</td></tr></table></td></tr>");
        for (Object item : StandInServer.list(account, "schedule")) {
            LocalDate start = today.plusDays((long) StandInServer.num(item, "day", 0));
            if (start.getYear() != month.getYear() || start.getMonth() != month.getMonth()) continue;
            if (StandInServer.list(item, "days").isEmpty()) {
                single(b, item, start);
            } else {
                trip(b, item, start, StandInServer.str(account, "base"));
            }
        }
        return b.append("</table></body></html>").toString();
    }

    private static void single(StringBuilder b, Object duty, LocalDate date) {
        String startTime = StandInServer.str(duty, "start").replace(":", "");
        String endTime = StandInServer.str(duty, "end").replace(":", "");
        LocalDate endDate = minutes(endTime) <= minutes(startTime) ? date.plusDays(1) : date;
        b.append("<tr><td><table><tr><td>").append(dow(date)).append(' ').append(ddMMM(date)).append("</td></tr>")
                .append("<tr><td>DUTY</td><td>DATE</td><td>START</td><td>DATE</td><td>END</td><td>REMARK</td></tr>")
                .append("<tr><td>").append(StandInServer.esc(StandInServer.str(duty, "duty"))).append("</td><td>").append(ddMMM(date))
                .append("</td><td>").append(startTime).append("</td><td>").append(ddMMM(endDate)).append("</td><td>").append(endTime)
                .append("</td><td>").append(StandInServer.esc(StandInServer.str(duty, "remark"))).append("</td></tr></table></td></tr>");
    }

    private static void trip(StringBuilder b, Object trip, LocalDate start, String base) {
        List<Object> days = StandInServer.list(trip, "days");
        b.append("<tr><td><table><tr><td>").append(StandInServer.esc(StandInServer.str(trip, "trip"))).append(" : ").append(ddMMM(start))
                .append("</td><td>BASE: ").append(StandInServer.esc(base)).append("</td><td>REPT: ")
                .append(days.isEmpty() ? "" : StandInServer.str(days.get(0), "report").replace(":", "")).append("</td></tr></table></td></tr>");

        b.append("<tr><td><table><tr>");
        for (String title : new String[]{"DY", "DD", "DH", "C", "FLT", "DEPARTS-ARRIVES", "DEPL", "ARRL", "BLKT", "GRNT", "OA", "EQP",
                "TBLK", "TDHD", "", "TCRD", "TDUTY", "LAYOVER"}) {
            b.append("<td>").append(title).append("</td>");
        }
        b.append("</tr>");
        for (int d = 0; d < days.size(); d++) {
            Object day = days.get(d);
            LocalDate date = dayDate(start, day, d);
            Object next = d + 1 < days.size() ? days.get(d + 1) : null;
            List<Object> legs = StandInServer.list(day, "legs");
            int blocks = 0, deadheads = 0;
            for (Object leg : legs) {
                if (isDeadhead(leg)) deadheads += minutes(StandInServer.str(leg, "block"));
                else blocks += minutes(StandInServer.str(leg, "block"));
            }
            String release = StandInServer.str(day, "release").replace(":", "");
            for (int l = 0; l < legs.size(); l++) {
                Object leg = legs.get(l);
                boolean last = l == legs.size() - 1;
                String arr = StandInServer.str(leg, "arr").replace(":", "");
                String ground = last ? "" : hhmm(minutes(StandInServer.str(legs.get(l + 1), "dep")) - minutes(arr));
                String layover = "";
                if (last && next != null && !release.isEmpty()) {
                    long gap = ChronoUnit.DAYS.between(date, dayDate(start, next, d + 1));
                    layover = StandInServer.str(leg, "to") + " " + hhmm((int) gap * 1440 + minutes(StandInServer.str(next, "report")) - minutes(release));
                }
                String[] cells = {dow(date), date.format(DateTimeFormatter.ofPattern("dd")), isDeadhead(leg) ? "DH" : "",
                        StandInServer.str(leg, "prefix"), StandInServer.str(leg, "flight"),
                        StandInServer.str(leg, "from") + "-" + StandInServer.str(leg, "to"),
                        StandInServer.str(leg, "dep").replace(":", ""), arr, StandInServer.str(leg, "block").replace(":", ""), ground,
                        StandInServer.str(leg, "oa"), StandInServer.str(leg, "equipment"),
                        last ? hhmm(blocks) : "", last && deadheads > 0 ? hhmm(deadheads) : "", "",
                        last ? hhmm(blocks + deadheads) : "", "", layover};
                b.append("<tr>");
                for (String cell : cells) b.append("<td>").append(StandInServer.esc(cell)).append("</td>");
                b.append("</tr>");
            }
            b.append("<tr><td></td><td colspan=\"6\">D-END: ").append(release)
                    .append(next == null ? "" : " REPT: " + StandInServer.str(next, "report").replace(":", ""))
                    .append("</td><td colspan=\"6\">").append(StandInServer.esc(StandInServer.str(day, "hotel")))
                    .append("</td><td colspan=\"5\"></td></tr>");
        }
        b.append("</table></td></tr>");

        b.append("<tr><td><table><tr><td colspan=\"7\">TRIP NOTES</td></tr>");
        String notes = StandInServer.str(trip, "notes");
        if (!notes.isEmpty()) b.append("<tr><td>").append(StandInServer.esc(notes)).append("</td></tr>");
        b.append("</table></td></tr>");
    }

    private static LocalDate dayDate(LocalDate start, Object day, int index) {
        return start.plusDays((long) StandInServer.num(day, "day", index));
    }

    private static boolean isDeadhead(Object leg) {
        return "true".equals(StandInServer.str(leg, "dh"));
    }

    private static String dow(LocalDate date) {
        return date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).substring(0, 2).toUpperCase();
    }

    private static String ddMMM(LocalDate date) {
        return date.format(DAY_MONTH).toUpperCase();
    }

    /** "0715" or "07:15" to minutes; "" is 0. */
    private static int minutes(String time) {
        String t = time.replace(":", "").trim();
        if (!t.matches("\\d{3,4}")) return 0;
        int v = Integer.parseInt(t);
        return v / 100 * 60 + v % 100;
    }

    /** Minutes (wrapped into a day when negative) as HHmm. */
    private static String hhmm(int minutes) {
        if (minutes < 0) minutes += 1440;
        return String.format(Locale.ROOT, "%02d%02d", minutes / 60, minutes % 60);
    }
}
