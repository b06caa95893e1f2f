/*
 * Stand-in for OpenAL (libopenal): the game's native engine links against it, and MainActivity
 * loads it before the engine. The engine stand-in makes no sound, so this library is empty.
 */
