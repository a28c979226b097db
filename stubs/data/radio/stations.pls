[playlist]
File1=http://radio.example:8080/stream/news
Title1=News Talk
File2=http://radio.example:8080/stream/chill
Title2=Chill Out
NumberOfEntries=2
Version=2
