package com.alnoto.walle.app;

/**
 * The custom effect's tempo, rate and pitch changes, as the sliders and steppers set them.
 */
final class EffectParams {
    /**
     * All three start at 0f until a slider or stepper sets them.
     */
    float tempoChange;
    float rateChange;
    float pitchChange;
}
