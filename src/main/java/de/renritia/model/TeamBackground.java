/*
 * Holds a team background's label, aspect ratio and ImageView scale type, translating the integer
 * scale code when constructed.
 */
package de.renritia.model;

import android.widget.ImageView;

import java.io.Serializable;

public class TeamBackground implements Serializable
{
  public String label;
  public ImageView.ScaleType scaleType;
  public float ratio;

  /**
   * @param label Bezeichnung
   * @param scaleType 0 = FIT_END, 1 = CENTER_CROP
   * @param ratio Seitenverhältnis
   */
  public TeamBackground(String label, int scaleType, float ratio)
  {
    super();
    this.label = label;
    applyScaleType(scaleType);
    this.ratio = ratio;
  }

  private void applyScaleType(int scaleType)
  {
    // Codes other than 0 and 1 leave scaleType null.
    switch (scaleType)
    {
    case 0:
      this.scaleType = ImageView.ScaleType.FIT_END;
      break;
    case 1:
      this.scaleType = ImageView.ScaleType.CENTER_CROP;
      break;
    }
  }
}
