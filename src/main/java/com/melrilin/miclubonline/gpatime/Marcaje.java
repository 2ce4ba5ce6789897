package com.melrilin.miclubonline.gpatime;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * One clock-in ("E") or clock-out ("S") marking, as the server sends it.
 */
public class Marcaje {
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public int id_marcaje;
    public String tipo;
    /**
     * True once the company has downloaded the marking; it can't be edited then.
     */
    public boolean descargado;
    public Date fecha_marcaje;
    /**
     * Null when the marking was never modified.
     */
    public Date fecha_modificacion;
    public int motivo;
    public int motivo_modificacion;

    public Marcaje(JSONObject json) throws JSONException, ParseException {
        // SimpleDateFormat is not thread-safe, so each call creates its own. Dates parse in the
        // device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        id_marcaje = json.getInt("id_marcaje");
        tipo = json.getString("tipo");
        descargado = json.getBoolean("descargado");
        fecha_marcaje = format.parse(json.getString("fecha_marcaje"));
        // isNull is also true for a missing key, so an absent or null date leaves the field null.
        fecha_modificacion = json.isNull("fecha_modificacion") ? null : format.parse(json.getString("fecha_modificacion"));
        // An absent reason is stored as 0.
        motivo = json.optInt("motivo", 0);
        motivo_modificacion = json.optInt("motivo_modificacion", 0);
    }

    public Date getLastDate() {
        // The modification date, when there is one, takes the place of the original date.
        return fecha_modificacion != null ? fecha_modificacion : fecha_marcaje;
    }

    public String getLastDateString(boolean bSeconds) {
        // The date is shown day first. Seconds are optional.
        return new SimpleDateFormat(bSeconds ? "dd-MM-yyyy HH:mm:ss" : "dd-MM-yyyy HH:mm").format(getLastDate());
    }

    /**
     * The modification's reason when there is one, else the marking's; null when the list has
     * neither.
     */
    public Motivo getLastMotivo(List<Motivo> listMotivos) {
        // A modification reason above 0 takes precedence. When both are 0, the search looks for id
        // 0.
        int id = motivo_modificacion > 0 ? motivo_modificacion : motivo;
        if (listMotivos != null) {
            for (Motivo m : listMotivos) {
                if (m.id_motivo == id) return m;
            }
        }
        return null;
    }
}
