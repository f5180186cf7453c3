[playlist]
File1=http://localhost:8765/files/song1.mp3
Title1=Song One
Length1=2
File2=../files/song2.mp3
Title2=Song Two
Length2=3
NumberOfEntries=2
Version=2
