package com.melrilin.miclubonline.gpatime;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reason that can go with a marking. tipo is "E", "S" or empty for both; tipo2 is "C" for edits,
 * "M" for the other markings, or empty for both.
 */
public class Motivo {
    public int id_motivo;
    public String descripcion;
    public String tipo;
    public String tipo2;

    public Motivo(JSONObject json) throws JSONException {
        id_motivo = json.getInt("id_motivo");
        descripcion = json.getString("descripcion");
        // A null or missing value becomes "", which matches both kinds.
        tipo = json.isNull("tipo") ? "" : json.getString("tipo");
        tipo2 = json.isNull("tipo2") ? "" : json.getString("tipo2");
    }
}
