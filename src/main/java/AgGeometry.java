/**
 * Public mutable fields: a shape code and rectangle and circle sizes, zero by default.
 */
class AgGeometry
{
    public int shape = 0;
    public int rectangleW = 0;
    public int rectangleH = 0;
    public int circleD = 0;
}
