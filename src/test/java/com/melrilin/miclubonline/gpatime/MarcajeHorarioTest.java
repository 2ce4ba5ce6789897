/*
 * Checks how a clock-in record, Marcaje, built from JSON picks its date and reason, preferring the
 * modified ones when present, and how a schedule entry, Horario, turns its time into milliseconds
 * and works out a weekday numbered from Monday.
 */
package com.melrilin.miclubonline.gpatime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class MarcajeHorarioTest {

    /**
     * A null modification date is put as JSONObject.NULL, so the key is present with a null value
     * instead of being left out.
     */
    static Marcaje marcaje(String fecha, String fechaModificacion, int motivo, int motivoModificacion) throws Exception {
        return new Marcaje(new JSONObject().put("id_marcaje", 1).put("tipo", "E").put("descargado", false)
                .put("fecha_marcaje", fecha).put("fecha_modificacion", fechaModificacion == null ? JSONObject.NULL : fechaModificacion)
                .put("motivo", motivo).put("motivo_modificacion", motivoModificacion));
    }

    @Test
    public void lastDateAndReasonPreferTheModification() throws Exception {
        List<Motivo> motivos = Arrays.asList(
                new Motivo(new JSONObject("{\"id_motivo\":1,\"descripcion\":\"Médico\",\"tipo\":\"E\",\"tipo2\":\"M\"}")),
                new Motivo(new JSONObject("{\"id_motivo\":2,\"descripcion\":\"Olvido\",\"tipo\":null,\"tipo2\":\"C\"}")));
        Marcaje modified = marcaje("2026-03-02 09:00:00", "2026-03-02 08:45:30", 1, 2);
        // The modification time 08:45:30 wins over 09:00; dates read day-month-year, and passing
        // true adds the seconds.
        assertEquals("02-03-2026 08:45", modified.getLastDateString(false));
        assertEquals("02-03-2026 08:45:30", modified.getLastDateString(true));
        // The modified reason id, 2, picks the second Motivo.
        assertSame(motivos.get(1), modified.getLastMotivo(motivos));

        Marcaje plain = marcaje("2026-03-02 09:00:00", null, 1, 0);
        assertEquals("02-03-2026 09:00", plain.getLastDateString(false));
        assertSame(motivos.get(0), plain.getLastMotivo(motivos));
        // An id missing from the list, or a null list, gives null.
        assertNull(marcaje("2026-03-02 09:00:00", null, 3, 0).getLastMotivo(motivos));
        assertNull(plain.getLastMotivo(null));
        // A JSON null tipo reads as an empty string.
        assertEquals("", motivos.get(1).tipo);
    }

    @Test
    public void scheduleTimeAndWeekdayFromMonday() throws Exception {
        Horario horario = new Horario(new JSONObject("{\"dia_semana\":7,\"tipo\":\"S\",\"hora\":\"07:30\"}"));
        // 07:30 is 7 × 60 + 30 = 450 minutes, or 27,000,000 ms.
        assertEquals((7 * 60 + 30) * 60 * 1000L, horario.hora);
        List<Horario> horarios = Arrays.asList(horario);
        // The marking falls on a Sunday, giving 7; at the next line its modification falls on the
        // following Monday, giving 1.
        assertEquals(7, Horario.calculateDiaSemana(horarios, marcaje("2026-03-01 10:00:00", null, 0, 0)));
        assertEquals(1, Horario.calculateDiaSemana(horarios, marcaje("2026-03-01 10:00:00", "2026-03-02 00:10:00", 0, 0)));
    }
}
