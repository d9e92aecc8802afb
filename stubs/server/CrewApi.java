/* Stands in for the app's own API, https://api.crewapp.example (the app's HttpRequest sends it to the address
 * in the system property crewapp.api.base):
 *   POST /v1/crewportal/detail (form airline_icao, crew_type): the crew portal of an airline and crew type, from
 *        data/crewportal.json; its landing_page path is answered as a URL on this server.
 *   GET  /v1/weather/fetch/{IATA}: the forecast days from today, METAR, TAF and NOTAM of an airport, from
 *        data/weather.json (Celsius there, Fahrenheit computed).
 * Failures answer {"CODE": status, "ERROR": text}. */
package server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CrewApi {
    private CrewApi() {
    }

    static void portalDetail(StandInServer.Call call) throws Exception {
        if (!call.method.equals("POST")) {
            error(call, 405, "POST expected");
            return;
        }
        String icao = call.param("airline_icao").trim().toUpperCase();
        String crewType = call.param("crew_type").trim().toUpperCase();
        if (icao.isEmpty() || crewType.isEmpty()) {
            error(call, 400, "airline_icao and crew_type are required");
            return;
        }
        Map<String, Object> data = call.server.data("crewportal.json");
        Map<String, Object> airline = StandInServer.obj(StandInServer.obj(data, "airlines"), icao);
        if (airline == null) {
            error(call, 404, "No crew portal is known for airline " + icao);
            return;
        }
        Map<String, Object> crew = StandInServer.obj(StandInServer.obj(airline, "crew_types"), crewType);
        if (crew == null) {
            error(call, 404, "No " + crewType + " crew portal is known for airline " + icao);
            return;
        }
        // defaults, then the airline's fields, then the crew type's
        Map<String, Object> fields = new LinkedHashMap<>();
        Map<String, Object> defaults = StandInServer.obj(data, "defaults");
        if (defaults != null) fields.putAll(defaults);
        fields.putAll(airline);
        fields.putAll(crew);
        fields.remove("crew_types");
        String landingPage = String.valueOf(fields.remove("landing_page"));

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("CODE", 200);
        answer.put("ERROR", "");
        answer.put("airline_icao", icao);
        answer.put("crew_type", crewType);
        answer.put("landing_page_url", landingPage.startsWith("/") ? call.server.baseUrl() + landingPage : landingPage);
        answer.putAll(fields);
        call.json(200, answer);
    }

    static void weather(StandInServer.Call call, String iata) throws Exception {
        if (!call.method.equals("GET")) {
            error(call, 405, "GET expected");
            return;
        }
        String code = iata.trim().toUpperCase();
        Map<String, Object> airport = StandInServer.obj(StandInServer.obj(call.server.data("weather.json"), "airports"), code);
        if (airport == null) {
            error(call, 404, "Unknown airport: " + code);
            return;
        }
        List<Object> days = new ArrayList<>();
        LocalDate date = LocalDate.now();
        for (Object forecast : StandInServer.list(airport, "forecast")) {
            double minC = StandInServer.num(forecast, "min_c", 0);
            double maxC = StandInServer.num(forecast, "max_c", 0);
            Map<String, Object> condition = new LinkedHashMap<>();
            condition.put("text", StandInServer.str(forecast, "condition"));
            condition.put("icon", StandInServer.str(forecast, "icon"));
            Map<String, Object> day = new LinkedHashMap<>();
            day.put("mintemp_c", minC);
            day.put("maxtemp_c", maxC);
            day.put("mintemp_f", fahrenheit(minC));
            day.put("maxtemp_f", fahrenheit(maxC));
            day.put("condition", condition);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("date", date.toString());
            entry.put("day", day);
            days.add(entry);
            date = date.plusDays(1);
        }
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("iata", code);
        location.put("name", StandInServer.str(airport, "name"));
        Map<String, Object> weathers = new LinkedHashMap<>();
        weathers.put("location", location);
        weathers.put("forecastday", days);

        String metar = StandInServer.str(airport, "metar");
        String taf = StandInServer.str(airport, "taf");
        Map<String, Object> metarTaf = new LinkedHashMap<>();
        metarTaf.put("metar", metar);
        metarTaf.put("taf", taf);
        metarTaf.put("error", metar.isEmpty() && taf.isEmpty() ? "No METAR/TAF available for " + code : "");

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("CODE", 200);
        answer.put("ERROR", "");
        answer.put("weathers", weathers);
        answer.put("metar_taf", metarTaf);
        answer.put("notam", StandInServer.str(airport, "notam"));
        call.json(200, answer);
    }

    private static double fahrenheit(double celsius) {
        return Math.round((celsius * 9 / 5 + 32) * 10) / 10.0;
    }

    private static void error(StandInServer.Call call, int status, String message) throws Exception {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("CODE", status);
        answer.put("ERROR", message);
        call.json(status, answer);
    }
}
