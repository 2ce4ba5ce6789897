package com.melrilin.miclubonline.gpatime;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.List;

/**
 * One slot of the employee's schedule: a weekday (1 = Monday ... 7 = Sunday), the kind of marking
 * ("E" or "S") and its time of day.
 */
public class Horario {
    public int dia_semana;
    public String tipo;
    /**
     * Milliseconds from midnight, read from "HH:mm".
     */
    public long hora;

    public Horario(JSONObject json) throws JSONException {
        dia_semana = json.getInt("dia_semana");
        tipo = json.getString("tipo");
        String[] sHoras = json.getString("hora").split(":");
        // For example, "08:30" gives (8*60+30)*60*1000 = 30,600,000 ms. A value without ':' throws
        // ArrayIndexOutOfBoundsException.
        hora = (Integer.parseInt(sHoras[0]) * 60L + Integer.parseInt(sHoras[1])) * 60 * 1000;
    }

    /**
     * The weekday of the marking's last date, 1 = Monday ... 7 = Sunday.
     */
    public static int calculateDiaSemana(List<Horario> listHorarios, Marcaje marcaje) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(marcaje.getLastDate());
        // Calendar numbers Sunday 1 through Saturday 7. Subtracting one gives Monday 1 through
        // Saturday 6 and Sunday 0, and Sunday is then mapped to 7.
        int iDiaSemana = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return iDiaSemana <= 0 ? 7 : iDiaSemana;
    }
}
