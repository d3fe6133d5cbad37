package app.arrayutil

// creates an array of the given size with the same component type as reference
fun <T> newArray(reference: Array<T>, size: Int): Array<T>
{
    // Uses the runtime component type so the new array matches a subtype array, not Array<Any>.
    val clazz = reference.javaClass.componentType
    @Suppress("UNCHECKED_CAST")
    return java.lang.reflect.Array.newInstance(clazz, size) as Array<T>
}
fun checkRangeBounds(toIndex:Int, size:Int)
{
    // toIndex equal to size is allowed, as for an exclusive end bound.
    if (toIndex > size)
        throw IndexOutOfBoundsException( "toIndex (${toIndex}) is greater than size (${size}).")
}
