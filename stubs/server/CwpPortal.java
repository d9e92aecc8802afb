/* Stands in for an airline's CWP crew web portal, one per airline under /cwp/{ICAO} (the app's portalUrl):
 * CWPLogin.aspx (form ctrlUserName, ctrlPassword, btnLogin; a good POST opens a session), CWP_Default.aspx,
 * CWP_Revision.aspx (shown until the user confirms a roster revision the data holds) and CWP_RosterTW.aspx, the
 * user's roster as the table _tabRoster (a page without it when the user has no duties). Airlines, users and rosters come from data/cwp.json; roster days are
 * offsets from today, written in the airline's date_format; times are printed as the data holds them (a user with
 * "dated_times" gets no Date column: each time carries its day). */
package server;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CwpPortal {
    private CwpPortal() {
    }

    private static final String[] COLUMNS = {"Date", "Duty", "Checkin", "Dep", "From", "To", "Arr", "Checkout",
            "AcType", "AcVer", "DutyDesig", "AsgCat", "LE"};
    private static final String[] KEYS = {"duty", "checkin", "dep", "from", "to", "arr", "checkout",
            "actype", "acver", "desig", "asgcat", "le"};

    static void handle(StandInServer.Call call) throws Exception {
        String[] parts = call.path.split("/", 4); // "", "cwp", ICAO, page
        String code = parts.length > 2 ? parts[2] : "";
        String page = parts.length > 3 ? parts[3] : "";
        String root = "/cwp/" + code;
        Map<String, Object> airline = StandInServer.obj(StandInServer.obj(call.server.data("cwp.json"), "airlines"), code.toUpperCase());
        if (airline == null) {
            call.send(404, "text/html", "<html><body>No crew portal here.</body></html>");
            return;
        }
        String airlineName = StandInServer.esc(StandInServer.str(airline, "name"));

        if (page.equalsIgnoreCase("CWPLogin.aspx")) {
            String error = "";
            if (call.method.equals("POST")) {
                String user = call.param("ctrlUserName").trim();
                Map<String, Object> account = StandInServer.obj(StandInServer.obj(airline, "users"), user);
                if (account != null && !user.isEmpty() && StandInServer.str(account, "password").equals(call.param("ctrlPassword"))) {
                    call.server.logIn(call, root, user);
                    call.redirect(root + (revisionPending(call, code, user, account) ? "/CWP_Revision.aspx" : "/CWP_Default.aspx"));
                    return;
                }
                error = "<p class=\"error\">Invalid user name or password.</p>";
            }
            call.html("<html><head><title>" + airlineName + " Crew Web Portal</title></head><body>"
                    + "<h2>" + airlineName + " Crew Web Portal</h2>" + error
                    + "<form name=\"frmLogin\" method=\"post\" action=\"" + root + "/CWPLogin.aspx\">"
                    + "User name <input type=\"text\" name=\"ctrlUserName\" id=\"ctrlUserName\"><br>"
                    + "Password <input type=\"password\" name=\"ctrlPassword\" id=\"ctrlPassword\"><br>"
                    + "<input type=\"submit\" name=\"btnLogin\" id=\"btnLogin\" value=\"Login\">"
                    + "</form></body></html>");
            return;
        }

        String user = call.server.loggedInUser(call, root);
        Map<String, Object> account = user == null ? null : StandInServer.obj(StandInServer.obj(airline, "users"), user);
        if (account == null) {
            call.redirect(root + "/CWPLogin.aspx");
            return;
        }
        String name = StandInServer.esc(StandInServer.str(account, "name"));

        if (page.equalsIgnoreCase("CWP_Revision.aspx")) {
            if (call.method.equals("POST")) {
                call.server.confirmedRevisions.add(code.toUpperCase() + "|" + user + "|" + StandInServer.str(account, "revision"));
                call.redirect(root + "/CWP_Default.aspx");
                return;
            }
            call.html("<html><head><title>Roster Revision</title></head><body><h3>Roster revision for " + name + "</h3>"
                    + "<p>" + StandInServer.esc(StandInServer.str(account, "revision")) + "</p>"
                    + "<form name=\"frmRevision\" method=\"post\" action=\"" + root + "/CWP_Revision.aspx\">"
                    + "<input type=\"submit\" name=\"btnConfirm\" id=\"btnConfirm\" value=\"Confirm\"></form></body></html>");
        } else if (revisionPending(call, code, user, account)) {
            call.redirect(root + "/CWP_Revision.aspx");
        } else if (page.equalsIgnoreCase("CWP_Default.aspx")) {
            call.html("<html><head><title>" + airlineName + " Crew Web Portal</title></head><body>"
                    + "<h3>Welcome " + name + "</h3>"
                    + "<a href=\"" + root + "/CWP_RosterTW.aspx\">Roster</a></body></html>");
        } else if (page.equalsIgnoreCase("CWP_RosterTW.aspx")) {
            call.html(roster(airline, account));
        } else {
            call.send(404, "text/html", "<html><body>Page not found.</body></html>");
        }
    }

    private static boolean revisionPending(StandInServer.Call call, String code, String user, Map<String, Object> account) {
        String revision = StandInServer.str(account, "revision");
        return !revision.isEmpty() && !call.server.confirmedRevisions.contains(code.toUpperCase() + "|" + user + "|" + revision);
    }

    private static String roster(Map<String, Object> airline, Map<String, Object> account) {
        String pattern = StandInServer.str(airline, "date_format");
        DateTimeFormatter dates = DateTimeFormatter.ofPattern(pattern.isEmpty() ? "ddMMyy" : pattern, Locale.ENGLISH);
        LocalDate today = LocalDate.now();
        List<Object> duties = new ArrayList<>(StandInServer.list(account, "roster"));
        duties.sort(Comparator.comparingDouble(d -> StandInServer.num(d, "day", 0)));

        StringBuilder b = new StringBuilder("<html><head><title>Roster</title></head><body>");
        b.append("<h3>Roster of ").append(StandInServer.esc(StandInServer.str(account, "name"))).append("</h3>");
        if (duties.isEmpty()) return b.append("<p>No duties published.</p></body></html>").toString();
        boolean datedTimes = "true".equals(StandInServer.str(account, "dated_times"));
        b.append("<table id=\"_tabRoster\"><tr class=\"RosterHeader\"><td></td>");
        for (String column : COLUMNS) if (!datedTimes || !column.equals("Date")) b.append("<th>").append(column).append("</th>");
        b.append("</tr>");
        String lastDate = "";
        int row = 0;
        for (Object duty : duties) {
            String rowClass = row++ % 2 == 0 ? "RosterEvenRow" : "RosterOddRow";
            String date = today.plusDays((long) StandInServer.num(duty, "day", 0)).format(dates);
            List<Object> remarks = StandInServer.list(duty, "remarks");
            b.append("<tr class=\"").append(rowClass).append("\"><td>");
            if (!remarks.isEmpty() || "true".equals(StandInServer.str(duty, "link"))) b.append("<a href=\"#r").append(row).append("\">+</a>");
            b.append("</td>");
            if (!datedTimes) b.append("<td>").append(date.equals(lastDate) ? "" : StandInServer.esc(date)).append("</td>");
            for (String key : KEYS) {
                String cell = StandInServer.str(duty, key);
                if (datedTimes && cell.contains(":")) cell = date + " " + cell;
                b.append("<td>").append(StandInServer.esc(cell)).append("</td>");
            }
            b.append("</tr>");
            lastDate = date;
            if (!remarks.isEmpty()) {
                String title = StandInServer.str(duty, "remarks_title");
                b.append("<tr class=\"").append(rowClass).append("\"><td colspan=\"14\"><table class=\"TWBorderBottom\">")
                        .append("<tr class=\"bgDark\"><td></td><td>").append(StandInServer.esc(title.isEmpty() ? "Remarks" : title)).append("</td></tr>");
                for (int k = 0; k < remarks.size(); k++) {
                    b.append("<tr class=\"selectrow").append(k % 2 == 0 ? 1 : 0).append("\"><td>")
                            .append(StandInServer.esc(String.valueOf(remarks.get(k)))).append("</td></tr>");
                }
                b.append("</table></td></tr>");
            }
        }
        return b.append("</table></body></html>").toString();
    }
}
