/* Stands in for the AIMS crew portal ("wtouch") at /aims (the app's portalUrl): wtouch/wtouch.exe/index (login
 * fields Id and Pass, button login_button, posted to wtouch/wtouch.exe/verify), wtouch/perinfo.exe/index (menu,
 * DoSubmitScr) and wtouch/perinfo.exe/oper (report form; posted with times_format 1 it gives the user's personal
 * crew schedule for the period, all times in Local: one column per day in lines of 33 S7/S9 cells; with 0 the same
 * schedule headed "All times in UTC", its times as the data holds them). Users, periods
 * and duties come from data/aims.json: "day" and the period's "from" are offsets from today. */
package server;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class AimsPortal {
    private AimsPortal() {
    }

    private static final String ROOT = "/aims";
    private static final int LINE = 33;

    static void handle(StandInServer.Call call) throws Exception {
        String page = call.path.substring(ROOT.length());
        Map<String, Object> users = StandInServer.obj(call.server.data("aims.json"), "users");

        if (page.equals("/wtouch/wtouch.exe/index") || page.equals("/wtouch/wtouch.exe/verify")) {
            String error = "";
            if (call.method.equals("POST")) {
                String user = call.param("Id").trim();
                Map<String, Object> account = StandInServer.obj(users, user);
                if (account != null && !user.isEmpty() && StandInServer.str(account, "password").equals(call.param("Pass"))) {
                    call.server.logIn(call, ROOT, user);
                    call.redirect(ROOT + "/wtouch/perinfo.exe/index");
                    return;
                }
                error = "<p class=\"error\">Invalid Id or Password.</p>";
            }
            call.html("<html><head><title>AIMS eCrew</title></head><body><h2>AIMS eCrew Login</h2>" + error
                    + "<form name=\"loginForm\" method=\"post\" action=\"" + ROOT + "/wtouch/wtouch.exe/verify\">"
                    + "Id <input type=\"text\" name=\"Id\" id=\"Id\"><br>Password <input type=\"password\" name=\"Pass\" id=\"Pass\"><br>"
                    + "<input type=\"submit\" name=\"login_button\" id=\"login_button\" value=\"Login\"></form></body></html>");
            return;
        }

        String user = call.server.loggedInUser(call, ROOT);
        Map<String, Object> account = user == null ? null : StandInServer.obj(users, user);
        if (account == null) {
            call.redirect(ROOT + "/wtouch/wtouch.exe/index");
            return;
        }
        String oper = ROOT + "/wtouch/perinfo.exe/oper";
        if (page.equals("/wtouch/perinfo.exe/index")) {
            call.html("<html><head><title>AIMS eCrew</title><script>"
                    + "function DoSubmitScr(scr) { document.forms['scrForm'].scr.value = scr; document.forms['scrForm'].submit(); }"
                    + "</script></head><body><h3>Welcome " + StandInServer.esc(StandInServer.str(account, "name")) + "</h3>"
                    + "<form name=\"scrForm\" method=\"get\" action=\"" + oper + "\"><input type=\"hidden\" name=\"scr\" value=\"\"></form>"
                    + "<a href=\"javascript:DoSubmitScr('1B')\">Personal crew schedule</a></body></html>");
        } else if (page.equals("/wtouch/perinfo.exe/oper")) {
            if (call.method.equals("POST") && call.param("times_format").matches("[01]")) {
                call.html(schedule(user, account, call.param("times_format").equals("1") ? "Local" : "UTC"));
                return;
            }
            call.html("<html><head><title>Personal Crew Schedule</title><script>"
                    + "function SendCurrForm(n) { document.forms[n].submit(); }</script></head><body>"
                    + (call.method.equals("POST") ? "<p class=\"error\">Times are shown in Local or UTC.</p>" : "")
                    + "<form name=\"reportForm\" method=\"post\" action=\"" + oper + "\">"
                    + "Times <select name=\"times_format\"><option value=\"1\">Local</option><option value=\"0\">UTC</option></select> "
                    + "<input type=\"button\" value=\"Show\" onclick=\"SendCurrForm(0)\"></form></body></html>");
        } else {
            call.send(404, "text/html", "<html><body>Page not found.</body></html>");
        }
    }

    private static String schedule(String user, Map<String, Object> account, String times) {
        Map<String, Object> period = StandInServer.obj(account, "period");
        LocalDate from = LocalDate.now().plusDays((long) StandInServer.num(period, "from", 0));
        int days = (int) Math.max(1, Math.min(LINE, StandInServer.num(period, "days", 28)));
        LocalDate to = from.plusDays(days - 1);

        // each day's cells, top to bottom
        List<List<String>> columns = new ArrayList<>();
        for (int d = 0; d < days; d++) columns.add(new ArrayList<>());
        for (Object duty : StandInServer.list(account, "duties")) {
            int d = (int) (LocalDate.now().plusDays((long) StandInServer.num(duty, "day", 0)).toEpochDay() - from.toEpochDay());
            if (d < 0 || d >= days) continue;
            List<String> cells = columns.get(d);
            cells.add(StandInServer.str(duty, "code"));
            if (!StandInServer.str(duty, "from").isEmpty()) {
                // a flight: [report,] departure, FROM (* for deadhead), TO, arrival, aircraft
                if (!StandInServer.str(duty, "report").isEmpty()) cells.add(StandInServer.str(duty, "report"));
                cells.addAll(Arrays.asList(StandInServer.str(duty, "dep"),
                        StandInServer.str(duty, "from") + ("true".equals(StandInServer.str(duty, "dh")) ? "*" : ""),
                        StandInServer.str(duty, "to"), StandInServer.str(duty, "arr"), StandInServer.str(duty, "ac")));
            } else if (!StandInServer.str(duty, "start").isEmpty()) {
                // a ground duty: start, end, and an empty cell
                cells.addAll(Arrays.asList(StandInServer.str(duty, "start"), StandInServer.str(duty, "end"), ""));
            }
        }
        int lines = 1;
        for (List<String> cells : columns) lines = Math.max(lines, cells.size());

        DateTimeFormatter dmy = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        StringBuilder b = new StringBuilder("<html><head><title>Personal Crew Schedule</title></head><body>");
        b.append("<div class=\"S2\">").append(StandInServer.esc(StandInServer.str(account, "name"))).append(" (")
                .append(StandInServer.esc(user)).append(") ").append(StandInServer.esc(StandInServer.str(account, "base"))).append("</div>");
        b.append("<div class=\"S3\">PERSONAL CREW SCHEDULE FROM ").append(from.format(dmy)).append(" TO ").append(to.format(dmy)).append("</div>");
        b.append("<div class=\"S4\">All times in ").append(times).append("</div><table><tr>");
        for (int c = 0; c < LINE; c++) {
            b.append("<td><div class=\"S5\">").append(c < days ? from.plusDays(c).format(DateTimeFormatter.ofPattern("dd")) : "&nbsp;").append("</div></td>");
        }
        b.append("</tr>");
        for (int l = 0; l < lines; l++) {
            String cls = l % 2 == 0 ? "S7" : "S9";
            b.append("<tr>");
            for (int c = 0; c < LINE; c++) {
                String text = c < days && l < columns.get(c).size() ? columns.get(c).get(l) : "";
                b.append("<td><div class=\"").append(cls).append("\">").append(text.isEmpty() ? "&nbsp;" : StandInServer.esc(text)).append("</div></td>");
            }
            b.append("</tr>");
        }
        return b.append("</table></body></html>").toString();
    }
}
